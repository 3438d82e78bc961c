package com.jalvovel.logger;

/**
 *  资源 ID
 */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165301;

    public static int ic_launcher_foreground = 2131165302;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}

    /**
     *  应用名称 
     */
    public static int app_name = 2131623966;

    /**
     *  ASR 语音识别模块 返回按钮描述 
     */
    public static int asr_back = 2131623967;

    /**
     *  ASR 识别完成提示 
     */
    public static int asr_complete = 2131623968;

    /**
     *  ASR 复制成功提示 
     */
    public static int asr_copied = 2131623969;

    /**
     *  ASR 复制按钮 
     */
    public static int asr_copy = 2131623970;

    /**
     *  ASR 识别失败提示 
     */
    public static int asr_failed = 2131623971;

    /**
     *  ASR 文件标签 
     */
    public static int asr_file = 2131623972;

    /**
     *  ASR 文件未找到 
     */
    public static int asr_file_not_found = 2131623973;

    /**
     *  ASR 录音时长格式 
     */
    public static int asr_format_duration = 2131623974;

    /**
     *  ASR 无文件路径错误 
     */
    public static int asr_no_file_path = 2131623975;

    /**
     *  ASR 准备识别中 
     */
    public static int asr_preparing = 2131623976;

    /**
     *  ASR 重新识别按钮 
     */
    public static int asr_re_recognize = 2131623977;

    /**
     *  ASR 录音信息标签 
     */
    public static int asr_recording_info = 2131623978;

    /**
     *  ASR 识别结果标题 
     */
    public static int asr_result = 2131623979;

    /**
     *  ASR 结果保存成功 
     */
    public static int asr_result_saved = 2131623980;

    /**
     *  ASR 重试按钮 
     */
    public static int asr_retry = 2131623981;

    /**
     *  ASR 文件大小标签 
     */
    public static int asr_size = 2131623982;

    /**
     *  ASR 时间标签 
     */
    public static int asr_time = 2131623983;

    /**
     *  ASR 语音识别标题 
     */
    public static int asr_title = 2131623984;

    /**
     *  ASR 未知错误提示 
     */
    public static int asr_unknown_error = 2131623985;

    /**
     *  ASR 上传中提示 
     */
    public static int asr_uploading = 2131623986;

    /**
     *  开始录音按钮 
     */
    public static int audio_start = 2131623987;

    /**
     *  停止录音按钮 
     */
    public static int audio_stop = 2131623988;

    /**
     *  通用文字：返回 
     */
    public static int back = 2131623989;

    /**
     *  相机：拍摄 
     */
    public static int camera_capture = 2131624010;

    /**
     *  相机：拍摄失败 
     */
    public static int camera_capture_failed = 2131624011;

    /**
     *  相机：关闭按钮描述 
     */
    public static int camera_close_desc = 2131624012;

    /**
     *  相机：启动失败 
     */
    public static int camera_start_failed = 2131624013;

    /**
     *  通用：取消 
     */
    public static int cancel = 2131624014;

    /**
     *  记录管理：添加备注 
     */
    public static int capture_add_note = 2131624015;

    /**
     *  记录管理：添加备注菜单 
     */
    public static int capture_add_note_menu = 2131624016;

    /**
     *  批量转写：结果汇总 
     */
    public static int capture_batch_trans_done = 2131624017;

    /**
     *  批量转写：全部转写 
     */
    public static int capture_batch_transcribe = 2131624018;

    /**
     *  记录管理：文件无法打开 
     */
    public static int capture_cannot_open = 2131624019;

    /**
     *  记录管理：删除确认消息 
     */
    public static int capture_delete_record_msg = 2131624020;

    /**
     *  记录管理：删除记录 
     */
    public static int capture_delete_record_title = 2131624021;

    /**
     *  相机：媒体库入口 
     */
    public static int capture_gallery = 2131624022;

    /**
     *  记录管理：隐藏全部 
     */
    public static int capture_hide_all = 2131624023;

    /**
     *  相机：图片查看器无障碍描述 
     */
    public static int capture_image_viewer_desc = 2131624024;

    /**
     *  批量转写：未找到可转写音频 
     */
    public static int capture_no_audio_to_trans = 2131624025;

    /**
     *  记录管理：暂无记录 
     */
    public static int capture_no_records = 2131624026;

    /**
     *  记录管理：备注标签 
     */
    public static int capture_note_label = 2131624027;

    /**
     *  记录管理：备注占位提示 
     */
    public static int capture_note_placeholder = 2131624028;

    /**
     *  相机：照片保存失败 
     */
    public static int capture_photo_failed = 2131624029;

    /**
     *  记录管理：重命名 
     */
    public static int capture_rename_title = 2131624030;

    /**
     *  记录管理：按扫码结果设置站点名 
     */
    public static int capture_scan_as_station_name = 2131624031;

    /**
     *  记录管理：设为站点名 
     */
    public static int capture_set_as_station_name = 2131624032;

    /**
     *  记录管理：显示全部 
     */
    public static int capture_show_all = 2131624033;

    /**
     *  记录管理：站点名输入提示 
     */
    public static int capture_station_name_hint = 2131624034;

    /**
     *  相机：录像 
     */
    public static int capture_video = 2131624035;

    /**
     *  通用文字：关闭 
     */
    public static int close = 2131624036;

    /**
     *  通用：确定 
     */
    public static int confirm = 2131624058;

    /**
     *  坐标导入：上一步 
     */
    public static int coord_import_back_step = 2131624059;

    /**
     *  坐标导入：确定 
     */
    public static int coord_import_confirm = 2131624060;

    /**
     *  坐标导入：导入完成 
     */
    public static int coord_import_done = 2131624061;

    /**
     *  坐标导入：重复项 
     */
    public static int coord_import_duplicates = 2131624062;

    /**
     *  坐标导入：空文件 
     */
    public static int coord_import_empty = 2131624063;

    /**
     *  坐标导入：附加提示 
     */
    public static int coord_import_extra_hint = 2131624064;

    /**
     *  坐标导入：文件信息 
     */
    public static int coord_import_file_info = 2131624065;

    /**
     *  坐标导入：GPS 
     */
    public static int coord_import_gps = 2131624066;

    /**
     *  坐标导入：无效坐标 
     */
    public static int coord_import_invalid = 2131624067;

    /**
     *  坐标导入：纬度列 
     */
    public static int coord_import_lat_col = 2131624068;

    /**
     *  坐标导入：经度列 
     */
    public static int coord_import_lon_col = 2131624069;

    /**
     *  坐标导入：宽松匹配条目 
     */
    public static int coord_import_loose_item = 2131624070;

    /**
     *  坐标导入：宽松匹配 
     */
    public static int coord_import_loose_matches = 2131624071;

    /**
     *  坐标导入：宽松匹配开关 
     */
    public static int coord_import_loose_toggle = 2131624072;

    /**
     *  坐标导入：字段映射标题 
     */
    public static int coord_import_mapping_title = 2131624073;

    /**
     *  坐标导入：名称列（可选） 
     */
    public static int coord_import_name_col_optional = 2131624074;

    /**
     *  坐标导入：下一步 
     */
    public static int coord_import_next = 2131624075;

    /**
     *  坐标导入：无列头 
     */
    public static int coord_import_no_header = 2131624076;

    /**
     *  坐标导入：预览行数（变量） 
     */
    public static int coord_import_preview_rows = 2131624077;

    /**
     *  坐标导入：数据预览 
     */
    public static int coord_import_preview_title = 2131624078;

    /**
     *  坐标导入：文件读取失败 
     */
    public static int coord_import_read_failed = 2131624079;

    /**
     *  坐标导入：RTK 
     */
    public static int coord_import_rtk = 2131624080;

    /**
     *  坐标导入：单个导入完成 
     */
    public static int coord_import_single_done = 2131624081;

    /**
     *  坐标导入：单个导入文件信息 
     */
    public static int coord_import_single_file_info = 2131624082;

    /**
     *  坐标导入：单个导入菜单 
     */
    public static int coord_import_single_menu = 2131624083;

    /**
     *  坐标导入：单行选择提示 
     */
    public static int coord_import_single_row_hint = 2131624084;

    /**
     *  坐标导入：单行选择标题 
     */
    public static int coord_import_single_row_title = 2131624085;

    /**
     *  坐标导入：单个导入标题 
     */
    public static int coord_import_single_title = 2131624086;

    /**
     *  坐标导入：台站列 
     */
    public static int coord_import_station_col = 2131624087;

    /**
     *  坐标导入：统计信息 
     */
    public static int coord_import_stats = 2131624088;

    /**
     *  坐标导入：坐标类型 
     */
    public static int coord_import_type = 2131624089;

    /**
     *  坐标导入：不匹配条目 
     */
    public static int coord_import_unmatched = 2131624090;

    /**
     *  通用：创建 
     */
    public static int create = 2131624091;

    /**
     *  通用：创建时间 
     */
    public static int created_at = 2131624092;

    /**
     *  通用文字：删除 
     */
    public static int delete = 2131624096;

    /**
     *  通用：删除确认 
     */
    public static int delete_confirm_title = 2131624097;

    /**
     *  通用：导出失败 
     */
    public static int export_failed = 2131624099;

    /**
     *  通用：导出失败（含原因） 
     */
    public static int export_failed_format = 2131624100;

    /**
     *  通用：导出成功 
     */
    public static int export_success = 2131624101;

    /**
     *  通用：外部压缩包无法读取 
     */
    public static int external_zip_file_read_failed = 2131624102;

    /**
     *  GPS：正在定位提示 
     */
    public static int gps_locating = 2131624116;

    /**
     *  GPS：新精度 
     */
    public static int gps_new_accuracy = 2131624117;

    /**
     *  GPS：保存失败 
     */
    public static int gps_save_failed = 2131624118;

    /**
     *  GPS：已保存 
     */
    public static int gps_saved = 2131624119;

    /**
     *  GPS：已保存精度 
     */
    public static int gps_saved_accuracy = 2131624120;

    /**
     *  台站管理：批量对齐台站名入口 
     */
    public static int management_align_names = 2131624180;

    /**
     *  台站管理：确定对齐按钮 
     */
    public static int management_align_names_apply = 2131624181;

    /**
     *  台站管理：名称冲突警告 
     */
    public static int management_align_names_conflict = 2131624182;

    /**
     *  台站管理：对齐完成提示 
     */
    public static int management_align_names_done = 2131624183;

    /**
     *  台站管理：无需对齐提示 
     */
    public static int management_align_names_empty = 2131624184;

    /**
     *  台站管理：仅支持拉丁字母 
     */
    public static int management_align_names_only_latin = 2131624185;

    /**
     *  台站管理：命名规则说明 
     */
    public static int management_align_names_rule = 2131624186;

    /**
     *  台站管理：对齐摘要 
     */
    public static int management_align_names_summary = 2131624187;

    /**
     *  台站管理：对齐台站名标题 
     */
    public static int management_align_names_title = 2131624188;

    /**
     *  台站管理：名称已一致 
     */
    public static int management_align_names_unchanged = 2131624189;

    /**
     *  台站管理：头像描述 
     */
    public static int management_avatar_desc = 2131624190;

    /**
     *  台站管理：批量创建 
     */
    public static int management_batch_create = 2131624191;

    /**
     *  台站管理：批量删除 
     */
    public static int management_batch_delete = 2131624192;

    /**
     *  台站管理：核对模式按钮 
     */
    public static int management_check_mode_button = 2131624193;

    /**
     *  台站管理：坐标导入入口按钮 
     */
    public static int management_coord_import = 2131624194;

    /**
     *  台站管理：默认命名规则提示 
     */
    public static int management_default_name_hint = 2131624195;

    /**
     *  台站管理：不可撤销警告 
     */
    public static int management_delete_irreversible = 2131624196;

    /**
     *  台站管理：多台站删除 
     */
    public static int management_delete_multi = 2131624197;

    /**
     *  台站管理：删除单个台站 
     */
    public static int management_delete_single = 2131624198;

    /**
     *  台站管理：删除确认标题 
     */
    public static int management_delete_title = 2131624199;

    /**
     *  台站管理：描述标签 
     */
    public static int management_description_colon = 2131624200;

    /**
     *  台站管理：导出台站 
     */
    public static int management_export_stations = 2131624201;

    /**
     *  台站管理：导出中提示 
     */
    public static int management_exporting = 2131624202;

    /**
     *  台站管理：导入预览 
     */
    public static int management_import_preview = 2131624203;

    /**
     *  台站管理：导入成功 
     */
    public static int management_import_station_success = 2131624204;

    /**
     *  台站管理：导入台站入口 
     */
    public static int management_import_stations = 2131624205;

    /**
     *  台站管理：导入中提示 
     */
    public static int management_importing = 2131624206;

    /**
     *  台站管理：仪器类型（可选） 
     */
    public static int management_inst_type_opt = 2131624207;

    /**
     *  台站管理：最近记录提示 
     */
    public static int management_last_record = 2131624208;

    /**
     *  台站管理：地图按钮 
     */
    public static int management_map_button = 2131624209;

    /**
     *  台站管理：地图视图标题 
     */
    public static int management_map_view = 2131624210;

    /**
     *  台站管理：新建台站 
     */
    public static int management_new_station = 2131624211;

    /**
     *  台站管理：新建按钮 
     */
    public static int management_new_station_button = 2131624212;

    /**
     *  台站管理：暂无台站提示 
     */
    public static int management_no_stations_hint = 2131624213;

    /**
     *  台站管理：工程基本信息 
     */
    public static int management_project_info = 2131624214;

    /**
     *  台站管理：重命名标题 
     */
    public static int management_rename_title = 2131624215;

    /**
     *  台站管理：清除搜索 
     */
    public static int management_search_clear = 2131624216;

    /**
     *  台站管理：搜索计数 
     */
    public static int management_search_count = 2131624217;

    /**
     *  台站管理：无匹配结果 
     */
    public static int management_search_empty = 2131624218;

    /**
     *  台站管理：搜索提示 
     */
    public static int management_search_hint = 2131624219;

    /**
     *  台站管理：选择仪器 
     */
    public static int management_select_instrument = 2131624220;

    /**
     *  台站管理：序号示例 
     */
    public static int management_seq_example = 2131624221;

    /**
     *  台站管理：序号格式 
     */
    public static int management_seq_format = 2131624222;

    /**
     *  台站管理：站点序号提示 
     */
    public static int management_seq_placeholder = 2131624223;

    /**
     *  台站管理：按名称排序 
     */
    public static int management_sort_name = 2131624224;

    /**
     *  台站管理：按时间排序 
     */
    public static int management_sort_time = 2131624225;

    /**
     *  台站管理：台站名描述 
     */
    public static int management_station_name_desc = 2131624226;

    /**
     *  台站管理：台站名字段标题 
     */
    public static int management_station_name_label = 2131624227;

    /**
     *  台站管理：台站名可选提示 
     */
    public static int management_station_name_opt = 2131624228;

    /**
     *  台站管理：台站序号 
     */
    public static int management_station_sequence = 2131624229;

    /**
     *  台站管理：台站管理标题 
     */
    public static int management_title = 2131624230;

    /**
     *  地图：经纬度标签 
     */
    public static int map_coordinates = 2131624231;

    /**
     *  地图：仪器字段 
     */
    public static int map_instrument = 2131624232;

    /**
     *  地图：图例 
     */
    public static int map_legend = 2131624233;

    /**
     *  地图：无台站提示 
     */
    public static int map_no_stations = 2131624235;

    /**
     *  地图：重叠记录选择标题 
     */
    public static int map_overlap_title = 2131624236;

    /**
     *  地图：记录地图标题 
     */
    public static int map_title = 2131624237;

    /**
     *  地图：查看记录按钮 
     */
    public static int map_view_records = 2131624238;

    /**
     *  通用文字：更多选项 
     */
    public static int more_options = 2131624243;

    /**
     *  通用：从不 
     */
    public static int never = 2131624246;

    /**
     *  通用：无（空值） 
     */
    public static int none = 2131624247;

    /**
     *  覆盖：精度警告 
     */
    public static int overwrite_accuracy_warning = 2131624252;

    /**
     *  覆盖确认按钮 
     */
    public static int overwrite_confirm = 2131624253;

    /**
     *  新记录与原记录之间的距离 
     */
    public static int overwrite_distance = 2131624254;

    /**
     *  原记录的定位精度信息 
     */
    public static int overwrite_existing_accuracy = 2131624255;

    /**
     *  原记录的坐标信息 
     */
    public static int overwrite_existing_coord = 2131624256;

    /**
     *  原记录来源 
     */
    public static int overwrite_existing_source = 2131624257;

    /**
     *  原记录的采集时间 
     */
    public static int overwrite_existing_time = 2131624258;

    /**
     *  新记录的坐标信息 
     */
    public static int overwrite_new_coord = 2131624259;

    /**
     *  RTK 覆盖时的提示信息 
     */
    public static int overwrite_rtk_hint = 2131624260;

    /**
     *  覆盖确认对话框标题 
     */
    public static int overwrite_title = 2131624261;

    /**
     *  通用：永久删除 
     */
    public static int permanently_delete = 2131624262;

    /**
     *  工程管理：包含头像 
     */
    public static int project_avatar_included = 2131624263;

    /**
     *  工程管理：不包含头像 
     */
    public static int project_avatar_not_included = 2131624264;

    /**
     *  工程管理：无法解析文件 
     */
    public static int project_cannot_parse = 2131624265;

    /**
     *  工程管理：创建者标签 
     */
    public static int project_creator_colon = 2131624266;

    /**
     *  工程管理：删除确认消息 
     */
    public static int project_delete_message = 2131624267;

    /**
     *  工程管理：删除标题 
     */
    public static int project_delete_title = 2131624268;

    /**
     *  工程管理：删除警告 
     */
    public static int project_delete_warning = 2131624269;

    /**
     *  工程管理：描述字段标题 
     */
    public static int project_desc_label = 2131624270;

    /**
     *  工程管理：暂无工程 
     */
    public static int project_empty = 2131624271;

    /**
     *  工程管理：导出 
     */
    public static int project_export = 2131624272;

    /**
     *  工程管理：导出时间标签 
     */
    public static int project_export_time_colon = 2131624273;

    /**
     *  工程管理：导入 
     */
    public static int project_import = 2131624274;

    /**
     *  工程管理：导入确认 
     */
    public static int project_import_confirm = 2131624275;

    /**
     *  工程管理：导入失败 
     */
    public static int project_import_failed = 2131624276;

    /**
     *  工程管理：正在解析导入文件 
     */
    public static int project_import_parsing = 2131624277;

    /**
     *  工程管理：解析时间较长提示 
     */
    public static int project_import_parsing_slow = 2131624278;

    /**
     *  工程管理：导入预览 
     */
    public static int project_import_preview = 2131624279;

    /**
     *  工程管理：导入成功 
     */
    public static int project_import_success = 2131624280;

    /**
     *  工程管理：导入中提示 
     */
    public static int project_importing = 2131624281;

    /**
     *  工程管理：媒体文件计数 
     */
    public static int project_media_files = 2131624282;

    /**
     *  工程管理：删除菜单 
     */
    public static int project_menu_delete = 2131624283;

    /**
     *  工程管理：导出菜单 
     */
    public static int project_menu_export = 2131624284;

    /**
     *  工程管理：重命名菜单 
     */
    public static int project_menu_rename = 2131624285;

    /**
     *  工程管理：更多选项描述 
     */
    public static int project_more_options_desc = 2131624286;

    /**
     *  工程管理：更多台站提示 
     */
    public static int project_more_stations = 2131624287;

    /**
     *  工程管理：名称字段标题 
     */
    public static int project_name_label = 2131624288;

    /**
     *  工程管理：新建按钮 
     */
    public static int project_new_create_fab = 2131624289;

    /**
     *  工程管理：新建工程标题 
     */
    public static int project_new_title = 2131624290;

    /**
     *  工程管理：工程名标签 
     */
    public static int project_project_name_colon = 2131624291;

    /**
     *  工程管理：记录计数 
     */
    public static int project_record_count = 2131624292;

    /**
     *  工程管理：重命名标题 
     */
    public static int project_rename_title = 2131624293;

    /**
     *  工程管理：传感器 
     */
    public static int project_sensor = 2131624294;

    /**
     *  工程管理：工程设置标题 
     */
    public static int project_settings = 2131624295;

    /**
     *  工程管理：台站计数 
     */
    public static int project_station_count = 2131624296;

    /**
     *  工程管理：台站列表前缀 
     */
    public static int project_station_list_prefix = 2131624297;

    /**
     *  工程管理：统计数据标题 
     */
    public static int project_stats = 2131624298;

    /**
     *  工程管理：统计城市 
     */
    public static int project_stats_city = 2131624299;

    /**
     *  工程管理：工程标题 
     */
    public static int project_title = 2131624300;

    /**
     *  记录：删除 
     */
    public static int record_delete = 2131624304;

    /**
     *  记录：含备注图标描述 
     */
    public static int record_note_icon = 2131624305;

    /**
     *  记录：照片缩略图描述 
     */
    public static int record_photo_thumbnail = 2131624306;

    /**
     *  记录：扫码描述 
     */
    public static int record_scan_qr = 2131624307;

    /**
     *  记录：设为台站名 
     */
    public static int record_set_as_station_name = 2131624308;

    /**
     *  记录类型：录音 
     */
    public static int record_type_audio = 2131624309;

    /**
     *  记录类型：设备状态 
     */
    public static int record_type_device_status = 2131624310;

    /**
     *  记录类型：位置 
     */
    public static int record_type_location = 2131624311;

    /**
     *  记录类型：备注 
     */
    public static int record_type_note = 2131624312;

    /**
     *  记录类型：照片 
     */
    public static int record_type_photo = 2131624313;

    /**
     *  记录类型：RTK 位置 
     */
    public static int record_type_rtk_location = 2131624314;

    /**
     *  记录类型：扫码 
     */
    public static int record_type_scan = 2131624315;

    /**
     *  记录类型：视频 
     */
    public static int record_type_video = 2131624316;

    /**
     *  通用：重命名 
     */
    public static int rename = 2131624317;

    /**
     *  RTK：自动连接失败 
     */
    public static int rtk_auto_connect_failed = 2131624319;

    /**
     *  RTK：返回按钮描述 
     */
    public static int rtk_back = 2131624320;

    /**
     *  RTK：绑定当前设备按钮 
     */
    public static int rtk_bind_current = 2131624321;

    /**
     *  RTK：绑定功能不可用提示 
     */
    public static int rtk_binding_unavailable = 2131624322;

    /**
     *  RTK：蓝牙未开启 
     */
    public static int rtk_ble_disabled = 2131624323;

    /**
     *  RTK：不支持蓝牙 
     */
    public static int rtk_ble_unsupported = 2131624324;

    /**
     *  RTK：已绑定设备（变量） 
     */
    public static int rtk_bound_format = 2131624325;

    /**
     *  RTK：已绑定状态 
     */
    public static int rtk_bound_status_format = 2131624326;

    /**
     *  RTK：已绑定提示 
     */
    public static int rtk_bound_toast = 2131624327;

    /**
     *  RTK：连接按钮 
     */
    public static int rtk_connect = 2131624328;

    /**
     *  RTK：连接失败 
     */
    public static int rtk_connect_failed = 2131624329;

    /**
     *  RTK：已连接 RTK 设备 
     */
    public static int rtk_connected = 2131624330;

    /**
     *  RTK：已连接，正在接收数据 
     */
    public static int rtk_connected_receiving = 2131624331;

    /**
     *  RTK：未绑定设备提示 
     */
    public static int rtk_device_not_bound = 2131624332;

    /**
     *  RTK：直接连接中 
     */
    public static int rtk_direct_connecting = 2131624333;

    /**
     *  RTK：已断开连接 
     */
    public static int rtk_disconnected = 2131624334;

    /**
     *  RTK：DGPS 差分定位 
     */
    public static int rtk_fix_dgps = 2131624335;

    /**
     *  RTK：无定位 
     */
    public static int rtk_fix_none = 2131624336;

    /**
     *  RTK：PPS 定位 
     */
    public static int rtk_fix_pps = 2131624337;

    /**
     *  RTK：RTK 固定解 
     */
    public static int rtk_fix_rtk_fixed = 2131624338;

    /**
     *  RTK：RTK 浮点解 
     */
    public static int rtk_fix_rtk_float = 2131624339;

    /**
     *  RTK：单点定位 
     */
    public static int rtk_fix_single = 2131624340;

    /**
     *  RTK：未知定位状态 
     */
    public static int rtk_fix_unknown = 2131624341;

    /**
     *  RTK：无效设备提示 
     */
    public static int rtk_invalid_device = 2131624342;

    /**
     *  RTK：实时状态标题 
     */
    public static int rtk_live_title = 2131624343;

    /**
     *  RTK：新记录明细 
     */
    public static int rtk_new_detail = 2131624344;

    /**
     *  RTK：无 RTK 数据提示 
     */
    public static int rtk_no_rtk_data = 2131624345;

    /**
     *  RTK：权限被拒绝 
     */
    public static int rtk_permission_denied = 2131624346;

    /**
     *  RTK：采样数据不足 
     */
    public static int rtk_samples_insufficient = 2131624347;

    /**
     *  RTK：保存按钮 
     */
    public static int rtk_save = 2131624348;

    /**
     *  RTK：保存样本计数（变量） 
     */
    public static int rtk_save_count = 2131624349;

    /**
     *  RTK：保存失败 
     */
    public static int rtk_save_failed = 2131624350;

    /**
     *  RTK：保存提示 
     */
    public static int rtk_save_hint = 2131624351;

    /**
     *  RTK：已保存 
     */
    public static int rtk_saved = 2131624352;

    /**
     *  RTK：扫描设备按钮 
     */
    public static int rtk_scan_devices = 2131624353;

    /**
     *  RTK：扫描中提示 
     */
    public static int rtk_scanning = 2131624354;

    /**
     *  RTK：正在扫描设备 
     */
    public static int rtk_scanning_devices = 2131624355;

    /**
     *  RTK：标题 
     */
    public static int rtk_title = 2131624356;

    /**
     *  RTK：解绑按钮 
     */
    public static int rtk_unbind = 2131624357;

    /**
     *  RTK：已解绑 
     */
    public static int rtk_unbound = 2131624358;

    /**
     *  RTK：未绑定 
     */
    public static int rtk_unbound_status = 2131624359;

    /**
     *  RTK：已解绑提示 
     */
    public static int rtk_unbound_toast = 2131624360;

    /**
     *  RTK：等待定位 
     */
    public static int rtk_waiting_fix = 2131624361;

    /**
     *  RTK：等待采样提示 
     */
    public static int rtk_waiting_samples = 2131624362;

    /**
     *  通用：保存 
     */
    public static int save = 2131624364;

    /**
     *  扫描：已扫描到（变量） 
     */
    public static int scan_detected = 2131624365;

    /**
     *  扫描：扫描完成 
     */
    public static int scan_done = 2131624366;

    /**
     *  扫描：出现次数（变量） 
     */
    public static int scan_occurrences = 2131624367;

    /**
     *  扫描：可靠结果提示 
     */
    public static int scan_reliable = 2131624368;

    /**
     *  扫描：重新扫描按钮 
     */
    public static int scan_rescan = 2131624369;

    /**
     *  扫描：扫描中提示 
     */
    public static int scan_scanning = 2131624370;

    /**
     *  扫描：已选择 
     */
    public static int scan_selected = 2131624371;

    /**
     *  扫描：扫描标题 
     */
    public static int scan_title = 2131624372;

    /**
     *  传感器：距离轴标签 
     */
    public static int sensor_axis_distance = 2131624375;

    /**
     *  传感器：照度轴标签 
     */
    public static int sensor_axis_illuminance = 2131624376;

    /**
     *  传感器：气压轴标签 
     */
    public static int sensor_axis_pressure = 2131624377;

    /**
     *  传感器：缓存已清除提示 
     */
    public static int sensor_cache_cleared = 2131624378;

    /**
     *  传感器：清除缓存 
     */
    public static int sensor_list_clear_cache = 2131624379;

    /**
     *  传感器：模拟器提示 
     */
    public static int sensor_list_emulator_hint = 2131624380;

    /**
     *  传感器：列表菜单描述 
     */
    public static int sensor_list_menu_desc = 2131624381;

    /**
     *  传感器：未找到传感器 
     */
    public static int sensor_list_no_sensors = 2131624382;

    /**
     *  传感器：范围 
     */
    public static int sensor_list_range = 2131624383;

    /**
     *  传感器：分辨率 
     */
    public static int sensor_list_resolution = 2131624384;

    /**
     *  传感器：传感器列表标题 
     */
    public static int sensor_list_title = 2131624385;

    /**
     *  传感器：供应商 
     */
    public static int sensor_list_vendor = 2131624386;

    /**
     *  传感器：1min 标签 
     */
    public static int sensor_monitor_1min = 2131624387;

    /**
     *  传感器：幅度标签 
     */
    public static int sensor_monitor_amplitude = 2131624388;

    /**
     *  传感器：轴 
     */
    public static int sensor_monitor_axes = 2131624389;

    /**
     *  传感器：带通滤波 
     */
    public static int sensor_monitor_bandpass = 2131624390;

    /**
     *  传感器：带通滤波器提示 
     */
    public static int sensor_monitor_bandpass_hint = 2131624391;

    /**
     *  传感器：带通滤波器标题 
     */
    public static int sensor_monitor_bandpass_title = 2131624392;

    /**
     *  传感器：结束频率标签 
     */
    public static int sensor_monitor_fe_label = 2131624393;

    /**
     *  传感器：FFT 提示 
     */
    public static int sensor_monitor_fft_hint = 2131624394;

    /**
     *  传感器：FFT 频谱标题 
     */
    public static int sensor_monitor_fft_title = 2131624395;

    /**
     *  传感器：FFT 窗口选择 
     */
    public static int sensor_monitor_fft_window = 2131624396;

    /**
     *  传感器：采样频率标签 
     */
    public static int sensor_monitor_fs_label = 2131624397;

    /**
     *  传感器：加载中提示 
     */
    public static int sensor_monitor_loading = 2131624398;

    /**
     *  传感器：监控选项描述 
     */
    public static int sensor_monitor_options_desc = 2131624399;

    /**
     *  传感器：点数 
     */
    public static int sensor_monitor_points = 2131624400;

    /**
     *  传感器：正在录制 
     */
    public static int sensor_monitor_recording = 2131624401;

    /**
     *  传感器：刷新 
     */
    public static int sensor_monitor_refresh = 2131624402;

    /**
     *  传感器：样本 
     */
    public static int sensor_monitor_samples = 2131624403;

    /**
     *  传感器：已保存 
     */
    public static int sensor_monitor_saved = 2131624404;

    /**
     *  传感器：分享 
     */
    public static int sensor_monitor_share = 2131624405;

    /**
     *  传感器：开始 
     */
    public static int sensor_monitor_start = 2131624406;

    /**
     *  传感器：停止 
     */
    public static int sensor_monitor_stop = 2131624407;

    /**
     *  传感器：已停止 
     */
    public static int sensor_monitor_stopped = 2131624408;

    /**
     *  传感器：时间标签 
     */
    public static int sensor_monitor_time = 2131624409;

    /**
     *  传感器：等待中提示 
     */
    public static int sensor_monitor_waiting = 2131624410;

    /**
     *  传感器：Y 轴标签 
     */
    public static int sensor_monitor_yaxis = 2131624411;

    /**
     *  传感器：加速度计 
     */
    public static int sensor_name_accelerometer = 2131624412;

    /**
     *  传感器：陀螺仪 
     */
    public static int sensor_name_gyroscope = 2131624413;

    /**
     *  传感器：光线传感器 
     */
    public static int sensor_name_light = 2131624414;

    /**
     *  传感器：磁场传感器 
     */
    public static int sensor_name_magnetic_field = 2131624415;

    /**
     *  传感器：气压计 
     */
    public static int sensor_name_pressure = 2131624416;

    /**
     *  传感器：距离传感器 
     */
    public static int sensor_name_proximity = 2131624417;

    /**
     *  传感器：六分量传感器 
     */
    public static int sensor_name_six_component = 2131624418;

    /**
     *  设置：关于应用 
     */
    public static int settings_about = 2131624423;

    /**
     *  关于：应用名称 
     */
    public static int settings_about_app_name = 2131624424;

    /**
     *  关于：作者标签 
     */
    public static int settings_about_author = 2131624425;

    /**
     *  关于：版权所有 
     */
    public static int settings_about_copyright = 2131624426;

    /**
     *  关于：开源信息 
     */
    public static int settings_about_open_source = 2131624427;

    /**
     *  关于：技术支持 
     */
    public static int settings_about_support = 2131624428;

    /**
     *  关于：开发团队 
     */
    public static int settings_about_team = 2131624429;

    /**
     *  关于：版本格式 
     */
    public static int settings_about_version = 2131624430;

    /**
     *  设置：外观设置 
     */
    public static int settings_appearance = 2131624431;

    /**
     *  设置：头像描述 
     */
    public static int settings_avatar_desc = 2131624432;

    /**
     *  设置：更换头像 
     */
    public static int settings_change_avatar = 2131624433;

    /**
     *  设置：跟随系统语言 
     */
    public static int settings_lang_system = 2131624434;

    /**
     *  设置：语言设置 
     */
    public static int settings_language = 2131624435;

    /**
     *  设置：地图我的位置 
     */
    public static int settings_map_my_location = 2131624436;

    /**
     *  设置：设置保存成功 
     */
    public static int settings_save_success = 2131624437;

    /**
     *  设置：蓝绿主题 
     */
    public static int settings_theme_blue_green = 2131624438;

    /**
     *  设置：主题颜色 
     */
    public static int settings_theme_color = 2131624439;

    /**
     *  设置：暗黑主题 
     */
    public static int settings_theme_dark = 2131624440;

    /**
     *  设置：浅色主题 
     */
    public static int settings_theme_light = 2131624441;

    /**
     *  设置：主题模式 
     */
    public static int settings_theme_mode = 2131624442;

    /**
     *  设置：橙色主题 
     */
    public static int settings_theme_orange = 2131624443;

    /**
     *  设置：紫色主题 
     */
    public static int settings_theme_purple = 2131624444;

    /**
     *  设置：跟随系统 
     */
    public static int settings_theme_system = 2131624445;

    /**
     *  设置：瓦片源 
     */
    public static int settings_tile_source = 2131624446;

    /**
     *  设置：设置标题 
     */
    public static int settings_title = 2131624447;

    /**
     *  设置：用户信息 
     */
    public static int settings_user_info = 2131624448;

    /**
     *  设置：用户名标签 
     */
    public static int settings_username_label = 2131624449;

    /**
     *  设置：用户名提示 
     */
    public static int settings_username_placeholder = 2131624450;

    /**
     *  台站核对：异常台站按钮 
     */
    public static int station_check_abnormal = 2131624453;

    /**
     *  台站核对：全部找到提示 
     */
    public static int station_check_all_found_hint = 2131624454;

    /**
     *  台站核对：切换工程 
     */
    public static int station_check_change_project = 2131624455;

    /**
     *  台站核对：核对完成 
     */
    public static int station_check_complete = 2131624456;

    /**
     *  台站核对：完成确认 
     */
    public static int station_check_complete_confirm = 2131624457;

    /**
     *  台站核对：完成跳过提示 
     */
    public static int station_check_complete_skip_done = 2131624458;

    /**
     *  台站核对：核对完成标题 
     */
    public static int station_check_complete_title = 2131624459;

    /**
     *  台站核对：已完成状态 
     */
    public static int station_check_completed = 2131624460;

    /**
     *  台站核对：继续按钮 
     */
    public static int station_check_continue = 2131624461;

    /**
     *  台站核对：空提示 
     */
    public static int station_check_empty = 2131624462;

    /**
     *  台站核对：全部列表空提示 
     */
    public static int station_check_empty_all = 2131624463;

    /**
     *  台站核对：已找到列表空提示 
     */
    public static int station_check_empty_found = 2131624464;

    /**
     *  台站核对：未找到列表空提示 
     */
    public static int station_check_empty_not_found = 2131624465;

    /**
     *  台站核对：导出按钮 
     */
    public static int station_check_export = 2131624466;

    /**
     *  台站核对：导出完成 
     */
    public static int station_check_export_done = 2131624467;

    /**
     *  台站核对：导出失败 
     */
    public static int station_check_export_failed = 2131624468;

    /**
     *  台站核对：导出核对报告 
     */
    public static int station_check_export_report = 2131624469;

    /**
     *  台站核对：导出报告完成 
     */
    public static int station_check_export_report_done = 2131624470;

    /**
     *  台站核对：完成核对按钮 
     */
    public static int station_check_finish = 2131624471;

    /**
     *  台站核对：完成确认警告 
     */
    public static int station_check_finish_confirm = 2131624472;

    /**
     *  台站核对：完成核对标题 
     */
    public static int station_check_finish_title = 2131624473;

    /**
     *  台站核对：已完成核对横幅 
     */
    public static int station_check_finished_banner = 2131624474;

    /**
     *  台站核对：已完成未写入 
     */
    public static int station_check_finished_unwritten = 2131624475;

    /**
     *  台站核对：已完成已写入 
     */
    public static int station_check_finished_written = 2131624476;

    /**
     *  台站核对：已找到 
     */
    public static int station_check_found = 2131624477;

    /**
     *  台站核对：表头时间 
     */
    public static int station_check_header_times = 2131624478;

    /**
     *  台站核对：上次核对完成提示 
     */
    public static int station_check_last_completed = 2131624479;

    /**
     *  台站核对：重新核对 
     */
    public static int station_check_new_run = 2131624480;

    /**
     *  台站核对：重新核对确认警告 
     */
    public static int station_check_new_run_confirm = 2131624481;

    /**
     *  台站核对：重新核对提示 
     */
    public static int station_check_new_run_done = 2131624482;

    /**
     *  台站核对：设备列表空提示 
     */
    public static int station_check_no_devices = 2131624483;

    /**
     *  台站核对：暂无上次记录 
     */
    public static int station_check_no_last_record = 2131624484;

    /**
     *  台站核对：暂无工程 
     */
    public static int station_check_no_projects = 2131624485;

    /**
     *  台站核对：无 SN 提示 
     */
    public static int station_check_no_sn = 2131624486;

    /**
     *  台站核对：未找到台站 
     */
    public static int station_check_not_found = 2131624487;

    /**
     *  台站核对：未找到提示 
     */
    public static int station_check_nothing_found = 2131624488;

    /**
     *  台站核对：工程标签 
     */
    public static int station_check_project = 2131624489;

    /**
     *  台站核对：记录计数（变量） 
     */
    public static int station_check_record_count = 2131624490;

    /**
     *  台站核对：记录行（变量） 
     */
    public static int station_check_records_line = 2131624491;

    /**
     *  台站核对：重新开始按钮 
     */
    public static int station_check_restart = 2131624492;

    /**
     *  台站核对：重新开始确认警告 
     */
    public static int station_check_restart_confirm = 2131624493;

    /**
     *  台站核对：核对已重置 
     */
    public static int station_check_restart_done = 2131624494;

    /**
     *  台站核对：已恢复提示 
     */
    public static int station_check_restored = 2131624495;

    /**
     *  台站核对：恢复已取消提示 
     */
    public static int station_check_resume_cancelled = 2131624496;

    /**
     *  台站核对：扫描中提示 
     */
    public static int station_check_scanning = 2131624497;

    /**
     *  台站核对：选择提示 
     */
    public static int station_check_select_hint = 2131624498;

    /**
     *  台站核对：选择工程标题 
     */
    public static int station_check_select_project = 2131624499;

    /**
     *  台站核对：显示全部按钮 
     */
    public static int station_check_show_all = 2131624500;

    /**
     *  台站核对：跳过写入 
     */
    public static int station_check_skip_write = 2131624501;

    /**
     *  台站核对：SN 标签 
     */
    public static int station_check_sn_label = 2131624502;

    /**
     *  台站核对：多 SN 标签 
     */
    public static int station_check_sn_multi = 2131624503;

    /**
     *  台站核对：快照获取失败 
     */
    public static int station_check_snapshot_failed = 2131624504;

    /**
     *  台站核对：快照时间标签 
     */
    public static int station_check_snapshot_time = 2131624505;

    /**
     *  台站核对：扫描开始按钮 
     */
    public static int station_check_start = 2131624506;

    /**
     *  台站核对：扫描停止按钮 
     */
    public static int station_check_stop = 2131624507;

    /**
     *  台站核对：摘要 
     */
    public static int station_check_summary = 2131624508;

    /**
     *  台站核对：全部标签 
     */
    public static int station_check_tab_all = 2131624509;

    /**
     *  台站核对：已找到标签 
     */
    public static int station_check_tab_found = 2131624510;

    /**
     *  台站核对：未找到标签 
     */
    public static int station_check_tab_not_found = 2131624511;

    /**
     *  台站核对：台站核对标题 
     */
    public static int station_check_title = 2131624512;

    /**
     *  台站核对：未完成核对内容 
     */
    public static int station_check_unfinished_content = 2131624513;

    /**
     *  台站核对：未完成核对标题 
     */
    public static int station_check_unfinished_title = 2131624514;

    /**
     *  台站核对：未注册按钮 
     */
    public static int station_check_unregistered = 2131624515;

    /**
     *  台站核对：写入完成提示 
     */
    public static int station_check_write_done = 2131624516;

    /**
     *  台站核对：写入部分记录提示 
     */
    public static int station_check_write_partial = 2131624517;

    /**
     *  台站核对：写入记录菜单 
     */
    public static int station_check_write_record = 2131624518;

    /**
     *  台站核对：写入记录确认警告 
     */
    public static int station_check_write_record_confirm = 2131624519;

    /**
     *  台站核对：已写入状态 
     */
    public static int station_check_written_disabled = 2131624520;

    /**
     *  通用：导出台站 
     */
    public static int station_export = 2131624521;

    /**
     *  通用：全选 
     */
    public static int station_select_all = 2131624522;

    /**
     *  通用：已选择数量（变量） 
     */
    public static int station_select_count = 2131624523;

    /**
     *  通用：取消全选 
     */
    public static int station_select_none = 2131624524;

    /**
     *  通用：选择台站 
     */
    public static int station_select_title = 2131624525;

    /**
     *  存储：更改存储位置按钮 
     */
    public static int storage_change = 2131624527;

    /**
     *  存储：已清除自定义路径提示 
     */
    public static int storage_cleared = 2131624528;

    /**
     *  存储：当前位置 
     */
    public static int storage_current = 2131624529;

    /**
     *  存储：首次提示消息 
     */
    public static int storage_first_prompt_message = 2131624530;

    /**
     *  存储：首次提示标题 
     */
    public static int storage_first_prompt_title = 2131624531;

    /**
     *  存储：存储位置标签 
     */
    public static int storage_label = 2131624532;

    /**
     *  存储：未设置状态 
     */
    public static int storage_not_set = 2131624533;

    /**
     *  存储：选择提示 
     */
    public static int storage_pick_prompt = 2131624534;

    /**
     *  存储：选择存储位置对话框标题 
     */
    public static int storage_select = 2131624535;

    /**
     *  存储：设置成功提示 
     */
    public static int storage_success = 2131624536;

    /**
     *  存储：使用默认位置按钮 
     */
    public static int storage_use_default = 2131624537;

    /**
     *  通用：不可撤销操作警告 
     */
    public static int undoable_warning = 2131624544;

    /**
     *  通用：未知 
     */
    public static int unknown = 2131624545;

    /**
     *  通用：未指定 
     */
    public static int unspecified = 2131624546;

    /**
     *  录像：开始录制按钮 
     */
    public static int video_start = 2131624547;

    /**
     *  录像：停止录制按钮 
     */
    public static int video_stop = 2131624548;
  }

  public static final class style {
    private style() {}

    public static int Theme_SeismicLogger = 2131689741;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820545;

    public static int file_paths = 2131820546;
  }
}
