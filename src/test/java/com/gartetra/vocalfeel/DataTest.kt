/*
 * Exercises VocalFeelJsonDataLoader, Storage and Utils directly, with no screen open. It covers
 * how tutorials are grouped and locked, how sessions are added, found, noted and deleted, how new
 * files are named, and how day titles read back.
 */
package com.gartetra.vocalfeel

import com.gartetra.vocalfeel.corelogic.AppConfigurator
import com.gartetra.vocalfeel.corelogic.Storage
import com.gartetra.vocalfeel.corelogic.VocalFeelJsonDataLoader
import com.gartetra.vocalfeel.models.VocalFeelSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.Date

class DataTest : AppTest() {
    /**
     * The loader's shared instance, the same one the app's screens read.
     */
    private val loader = VocalFeelJsonDataLoader.instance

    @Test
    fun tutorialsGroupTheirExercisesInOrderAndLockTheChaptersAboveTheIndex() {
        val tutorials = loader.fetchTutorialData()
        assertEquals(listOf(1, 2, 3), tutorials.map { it.id })
        assertEquals(listOf(1, 2), tutorials[0].exercises.map { it.orderIndex })
        tutorials.forEach { tutorial ->
            assertTrue(tutorial.exercises.all { it.locked == tutorial.id > AppConfigurator.LOCKED_TUTORIAL_INDEX })
        }
        assertEquals("deep_breath", tutorials[0].exercises.first().filenameAsRawResource())
    }

    @Test
    fun storedSessionsAreFoundByDayNotedByFileAndDeletedByDate() {
        val morning = Date(1_700_000_000_000)
        loader.addNewSession(VocalFeelSession(morning, null, "a.wav", 10))
        loader.addNewSession(VocalFeelSession(Date(morning.time + 60_000), "", "b.wav", 20))
        // 86_400_000 ms is one day later, so c falls outside the first day's list.
        loader.addNewSession(VocalFeelSession(Date(morning.time + 86_400_000), null, "c.wav", 30))
        assertEquals(listOf("a.wav", "b.wav"), loader.fetchSessionsDataOfDay(morning).map { it.getFileName() })

        // The note is set by file name; b started with an empty note, so it has a note only after
        // this call.
        loader.updateSessionNote("Higher", "b.wav")
        assertTrue(loader.fetchSession(Date(morning.time + 60_000))!!.hasNote())
        assertFalse(loader.fetchSession(morning)!!.hasNote())

        // Only the date is given here, and that alone is expected to remove a.
        loader.deleteSession(VocalFeelSession(morning, null, null, 0))
        assertEquals(listOf("b.wav", "c.wav"), loader.fetchSessionsData().map { it.getFileName() })
        assertEquals(2, loader.fetchSessionsNumber())
    }

    @Test
    fun newRecordingFilesNeverOverwriteAnExistingOne() {
        val storage = Storage(app)
        val first = storage.getNewFile()
        assertTrue(first.name.startsWith(AppConfigurator.FILE_PREFIX) && first.name.endsWith(".wav"))
        first.writeText("x")
        val dir = first.parentFile!!
        File(dir, "take.wav").writeText("x")
        // take.wav already exists, so getFile appends " (1)" before the extension instead of
        // reusing the name.
        assertEquals("take (1).wav", storage.getFile(dir, File("take.wav")).name)
        assertEquals("take", Storage.getNameNoExt(File("take.wav")))
        // A name made only of an extension yields an empty extension.
        assertEquals("", Storage.getExt(File(".wav")))
        // Both sides are sorted because the order scan returns is not checked.
        assertEquals(listOf(first.name, "take.wav").sorted(), storage.scan(dir).map { it!!.name }.sorted())
    }

    @Test
    fun dayTitlesReadBackAsTheirDay() {
        val date = Date(1_700_000_000_000)
        val title = Utils.format(date, app)
        // Formatting what parse returns gives back the same title, so a title can be read back as
        // its date.
        assertEquals(title, Utils.format(Utils.parse(title, app)!!, app))
        assertEquals(5.5f, Utils.averageOverTime(10f, 4f, 4))
    }
}
