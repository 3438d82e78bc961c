/*
 * Forwards each emitted list of deleted projects into the view model's _deletedProjects state,
 * replacing the previous list.
 */
package com.jalvovel.logger.viewmodel

/**
 * 已删除项目收集者 - 更新已删除项目列表
 */
class DeletedProjectsCollector(private val viewModel: MainViewModel) : kotlinx.coroutines.flow.FlowCollector<List<com.jalvovel.logger.data.Project>> {
    override suspend fun emit(value: List<com.jalvovel.logger.data.Project>) {
        viewModel._deletedProjects.value = value
    }
}
