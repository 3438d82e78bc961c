package com.jalvovel.logger.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvovel.logger.R
import com.jalvovel.logger.sensor.SensorCategory
import com.jalvovel.logger.ui.theme.AppTypography
import com.jalvovel.logger.ui.theme.Space
import com.jalvovel.logger.ui.viewmodel.SensorViewModel
import java.io.File

/**
 * 传感器列表：六分量组合项在前；点按打开监测页（type −1 为六分量）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SensorListScreen(viewModel: SensorViewModel, onBack: () -> Unit, onOpenSensor: (Int) -> Unit) {
    val context = LocalContext.current
    val sensors by viewModel.availableSensors.collectAsState()
    var showMenu by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.sensor_list_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.Outlined.MoreVert, contentDescription = stringResource(R.string.sensor_list_menu_desc))
                    }
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.sensor_list_clear_cache)) },
                            onClick = {
                                showMenu = false
                                // The recorded CSVs live in cacheDir/sensor_exports (SensorViewModel.exportToCsv).
                                File(context.cacheDir, "sensor_exports").deleteRecursively()
                                Toast.makeText(context, R.string.sensor_cache_cleared, Toast.LENGTH_SHORT).show()
                            }
                        )
                    }
                }
            )
        }
    ) { padding ->
        if (sensors.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.sensor_list_no_sensors), style = AppTypography.title)
                    Text(stringResource(R.string.sensor_list_emulator_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(Space.m)
        ) {
            items(sensors) { info ->
                Card(modifier = Modifier.fillMaxWidth().clickable { onOpenSensor(info.type) }) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                        Text(
                            stringResource(SensorCategory.displayNameResId(SensorCategory.fromSensorType(info.type))),
                            style = AppTypography.title
                        )
                        Text(info.name)
                        val sub = MaterialTheme.colorScheme.onSurfaceVariant
                        Text("${stringResource(R.string.sensor_list_vendor)}: ${info.vendor}", color = sub, style = AppTypography.secondary)
                        Text("${stringResource(R.string.sensor_list_range)}: ${info.maximumRange}", color = sub, style = AppTypography.secondary)
                        Text("${stringResource(R.string.sensor_list_resolution)}: ${info.resolution}", color = sub, style = AppTypography.secondary)
                    }
                }
            }
        }
    }
}
