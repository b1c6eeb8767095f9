package ge.devtool.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.update.AppContainer
import app.update.UpdateGate
import app.update.UpdateInfo
import app.update.UpdateRequiredScreen
import app.update.UpdateViewModel
import app.update.updateDeadlineEffect
import ge.devtool.app.storage.AppNotifications
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UpdateScreensTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    @Before
    fun dataFolder() {
        System.setProperty("app.data.dir", temp.root.path)
    }

    @After
    fun clearDataFolder() {
        System.clearProperty("app.data.dir")
    }

    private fun gate(settings: String): UpdateGate {
        File(temp.root, "settings.properties").writeText(settings)
        return AppContainer.settings().updateGate
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess
    }

    @Test
    fun `the prompt waits for a release, then downloads it on a click`() {
        var offered: UpdateInfo? = null
        val vm = UpdateViewModel(installer = {}, releaseSource = { offered })
        compose.setContent { UpdatePrompt(vm) }
        waitForText("No newer release is available yet.")
        compose.onNodeWithText("Update").assertIsNotEnabled()

        offered = UpdateInfo("mac-v1.3.0", "", "", "https://updates.example/download/App.deb", "App.deb", 9, "https://updates.example/download/App.deb.sig")
        vm.checkForUpdates(background = true)
        waitForText("mac-v1.3.0")
        // A host that takes the connection and never answers keeps the download in progress.
        ServerSocket(443, 1, InetAddress.getByName("127.0.0.1")).use {
            compose.onNodeWithText("Update").assertIsEnabled().performClick()
            waitForText("Downloading… 0%")
            compose.onNodeWithText("Update").assertIsNotEnabled()
        }
    }

    @Test
    fun `update required shows the policy's message, or its own, and quits`() {
        var quit = false
        var required by mutableStateOf(gate("update.gate=required\n") as UpdateGate.UpdateRequired)
        compose.setContent { UpdateRequiredScreen(required, onQuit = { quit = true }) }
        compose.onNodeWithText("This version of Dev Scenario is no longer supported.").assertExists()
        required = gate("update.gate=required\nupdate.message=Version 2 is out.\n") as UpdateGate.UpdateRequired
        compose.onNodeWithText("Version 2 is out.").assertExists()
        compose.onNodeWithText("Quit").performClick()
        assertTrue(quit)
    }

    @Test
    fun `a deadline is notified once, other gates not at all`() {
        var current by mutableStateOf(gate(""))
        compose.setContent { updateDeadlineEffect(current) }
        val before = AppNotifications.posted.size
        compose.mainClock.advanceTimeBy(3_000)
        assertEquals(before, AppNotifications.posted.size)

        val deadline = gate("update.gate=deadline\nupdate.deadline=2030-01-31\nupdate.message=Version 2 is out.\n")
        current = deadline
        compose.mainClock.advanceTimeBy(3_000)
        assertEquals(before + 1, AppNotifications.posted.size)
        assertTrue(AppNotifications.posted.last().text.startsWith("Version 2 is out. Ask your IT team"))

        current = UpdateGate.None
        compose.mainClock.advanceTimeBy(3_000)
        current = deadline
        compose.mainClock.advanceTimeBy(3_000)
        assertEquals(before + 1, AppNotifications.posted.size)
    }
}
