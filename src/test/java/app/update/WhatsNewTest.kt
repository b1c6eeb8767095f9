/*
 * Tests WhatsNew.parse, which sorts release notes into new items and fixes from either a New/Fixes
 * header layout or conventional-commit lines, and otherwise keeps the trimmed text as it is.
 */
package app.update

import org.junit.Assert.assertEquals
import org.junit.Test

class WhatsNewTest {
    @Test
    fun `header format lists new items and fixes`() {
        assertEquals(
            WhatsNew(listOf("Dark mode", "Export"), listOf("Crash on start")),
            WhatsNew.parse("## New\n- Dark mode\n* Export\n\n## Fixes:\n- Crash on start\n"),
        )
    }

    @Test
    fun `commit style keeps features and fixes, drops chores, infrastructure scopes and duplicates`() {
        val body = """
            - feat(ui): add dark mode (#12, #34)
            - fix: `null_check` in parser
            - perf: faster start
            - chore: bump version
            - feat(ci): new pipeline
            - feat: add dark mode
        """.trimIndent()
        // perf counts as a fix, chore and the ci scope are dropped, the (#12, #34) references are
        // stripped, the first letter is capitalised, and the second "add dark mode" is dropped as
        // a duplicate.
        assertEquals(WhatsNew(listOf("Add dark mode"), listOf("`null_check` in parser", "Faster start")), WhatsNew.parse(body))
    }

    @Test
    fun `anything else is kept as raw text`() {
        val body = "We made it better.\n- some item\n- another item\n- a third item\n- feat: only one labelled\n"
        // A single labelled line among plain ones isn't enough, so the whole body is kept as text.
        assertEquals(WhatsNew(emptyList(), emptyList(), body.trim()), WhatsNew.parse(body))
        // A header with an unlabelled line under it isn't the header format.
        assertEquals("New\nSomething", WhatsNew.parse("New\nSomething").text)
    }
}
