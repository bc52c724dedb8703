/*
 * Shows the app logo in a circle with the app name below it, centred on the splash background
 * colour, and calls onSplashComplete after SPLASH_DURATION_MS. The caller decides what to show
 * next; this screen only signals that the delay has passed.
 */
package com.example.crowdsolver.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.crowdsolver.R
import com.example.crowdsolver.ui.theme.interFontFamily
import kotlinx.coroutines.delay

/** How long the in-app splash stays up. */
private const val SPLASH_DURATION_MS = 1500L

/**
 * The in-app splash: the logo on the splash colour, then onSplashComplete after a short delay.
 */
@Composable
fun SplashScreen(onSplashComplete: () -> Unit) {
    // The effect below starts once, so it reads the callback through this state and calls the
    // latest one passed in, not the one from the first composition.
    val onComplete by rememberUpdatedState(onSplashComplete)
    // Keyed on Unit, the timer does not restart on recomposition; if the screen leaves the
    // composition before 1.5 s the coroutine is cancelled and the callback is never called.
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        onComplete()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.splash_background)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(128.dp)
                .background(colorResource(R.color.splash_icon_background), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The 96 dp logo sits inside the 128 dp circle, leaving a 16 dp ring of the icon
            // background on each side.
            Image(
                painter = painterResource(R.drawable.lgo),
                contentDescription = "CrowdSolver logo",
                modifier = Modifier.size(96.dp)
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = stringResource(R.string.app_name),
            color = colorResource(R.color.white),
            fontFamily = interFontFamily,
            fontWeight = FontWeight.Bold,
            fontSize = 28.sp
        )
    }
}
