/*
 * Lays out a bottom action area: one full-width button above a row of two equal-width buttons,
 * kept clear of the navigation bar. The composable holds no state of its own. The first button
 * only sets a caller-owned MutableState flag so the caller can show its dialog. The second
 * navigates through the NavHostController to the map route for the given project, and the third
 * just calls the caller's callback.
 */
package com.jalvovel.logger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.jalvovel.logger.navigation.Screen
import com.jalvovel.logger.ui.theme.AppColor

/**
 * Because it takes a MutableState rather than a value, setting it here recomposes whichever caller
 * composable reads the same holder.
 */
@Composable
internal fun ManagementBottomButtons(
    showNewStationDialog: MutableState<Boolean>,
    onNavigateToStationCheck: () -> Unit,
    navController: NavHostController,
    projectId: Long
) {
    // navigationBarsPadding comes before padding, so the 16 dp and 10 dp spacing is added on top
    // of the system bar inset.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Button(
            onClick = { showNewStationDialog.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            content = { Text("टेस्ट सुरू करा") }
        )

        // Both buttons are 48 dp high, so top alignment has no visible effect unless one height
        // changes.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With weight(1f) on both buttons, the width left after the 12 dp gap is split evenly:
            // a 360 dp row gives each button 174 dp.
            Button(
                onClick = {
                    navController.navigate(Screen.Map.createRoute(projectId))
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColor.accentGreen,
                    contentColor = Color.White
                ),
                content = { Text("लॉग व्यवस्थापन") }
            )

            // The callback is passed straight to onClick, so the caller alone decides what this
            // button does.
            Button(
                onClick = onNavigateToStationCheck,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AppColor.primary,
                    contentColor = Color.White
                ),
                content = { Text("भूकंप तपासा") }
            )
        }
    }
}
