package com.example.crowdsolver

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.utils.DatabaseSeeder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric (its host here), performs the steps given, and saves a PNG of the
 * screen at the start, after the splash and after each step:
 *   mvn test -Dtest=RunApp [-Dapp.seed=10] [-Dapp.steps="click:Sign up,type:Name=Ann,..."] [-Dapp.shots=target/shots]
 * Steps: click:TEXT (clicks the node showing TEXT), type:LABEL=VALUE (types into the field labelled
 * LABEL), wait:MS (lets MS milliseconds of app time pass). app.seed stores that many sample problems
 * through the app's DatabaseSeeder before the start. Not matched by Surefire's *Test pattern, so a
 * plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class RunApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        val seed = System.getProperty("app.seed").orEmpty().toIntOrNull() ?: 0
        if (seed > 0) runBlocking {
            println("seeded: " + DatabaseSeeder.seedProblems(count = seed, firestoreRepository = FirestoreRepository()))
        }
        val shots = File(System.getProperty("app.shots", "target/shots"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            fun shot(name: String) {
                rule.waitForIdle()
                scenario.onActivity { saveScreenshot(it, File(shots, "$name.png")) }
            }
            shot("00-splash")
            rule.mainClock.advanceTimeBy(2_000) // past the splash
            shot("00-start")
            val steps = System.getProperty("app.steps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
            steps.forEachIndexed { i, step ->
                val (kind, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (kind) {
                    "click" -> rule.onNodeWithText(arg).performClick()
                    "type" -> arg.split('=', limit = 2).let { (label, value) -> rule.onNodeWithText(label).performTextInput(value) }
                    "wait" -> rule.mainClock.advanceTimeBy(arg.toLong())
                    else -> error("unknown step '$step' (click:TEXT, type:LABEL=VALUE, wait:MS)")
                }
                rule.mainClock.advanceTimeBy(1_000)
                shot("%02d-%s".format(i + 1, step.replace(Regex("[^A-Za-z0-9]+"), "_").take(40)))
            }
        }
    }
}
