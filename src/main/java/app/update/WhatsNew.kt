/*
 * Turns a free-form release-notes body into lists of new features and fixes, falling back to the
 * whole trimmed body as plain text. parse first tries the header-and-bullet layout through
 * parseBullets, then the conventional-commit item layout, and only then the raw text. The compiled
 * patterns and type sets are shared read-only state in the companion object.
 */
package app.update

data class WhatsNew(
    val new: List<String>,
    val fixes: List<String>,
    val text: String? = null
) {
    /**
     * A body that yielded no items and only whitespace text counts as empty.
     */
    val isEmpty: Boolean get() = new.isEmpty() && fixes.isEmpty() && (text == null || text.isBlank())

    companion object {
        // Conventional-commit style item: `- type(scope)!: description`.
        private val itemPattern = Regex("^[-*]\\s*(\\w+)(?:\\(([^)]*)\\))?(!)?:\\s*(.+)$")
        // Trailing PR references such as "(#12)" or "(#12, #34)".
        private val prSuffixPattern = Regex("\\s*\\((?:#\\d+(?:,\\s*)?)+\\)\\s*$")
        private val featureTypes = setOf("feat", "feature")
        private val fixTypes = setOf("fix", "perf")
        private val ignoredTypes = setOf("ci", "release", "build", "deps", "docs", "test", "tests")

        fun parse(body: String): WhatsNew {
            // Lines are trimmed and blank lines dropped, so indentation and spacing never affect
            // matching.
            val lines = body.lines().map { it.trim() }.filter { it.isNotEmpty() }
            parseBullets(lines)?.let { return it }

            val parsed = lines.mapNotNull { itemPattern.matchEntire(it) }
            // For example, four bullets with two matching itemPattern gives 2 * 2 >= 4, so the
            // structured result is used.
            val bulletCount = lines.count { it.startsWith("-") || it.startsWith("*") }
            // Only trust the structured format if at least half of the bullets are labelled; otherwise show raw text.
            if (parsed.isNotEmpty() && parsed.size * 2 >= bulletCount) {
                val features = mutableListOf<String>()
                val fixes = mutableListOf<String>()
                for (match in parsed) {
                    // Optional groups that did not match come back as empty strings, so an
                    // unscoped item has scope "" and the breaking marker is ignored.
                    val (type, scope, _, rawText) = match.destructured
                    // Items scoped to infrastructure (ci, deps, docs, ...) are skipped.
                    if (scope.lowercase() in ignoredTypes) continue
                    // For example, "fix(ui): button overlap (#12)" becomes "Button overlap".
                    val text = rawText.replace(prSuffixPattern, "").trim().let { t ->
                        if (looksLikeIdentifier(t)) t else t.replaceFirstChar { it.uppercaseChar() }
                    }
                    // Types outside both sets, such as chore, are dropped instead of listed.
                    when (type.lowercase()) {
                        in featureTypes -> features += text
                        in fixTypes -> fixes += text
                        else -> Unit
                    }
                }
                return WhatsNew(features.distinct(), fixes.distinct())
            }

            // Reached when too few bullets are labelled or none match at all.
            return WhatsNew(emptyList(), emptyList(), text = body.trim())
        }

        private val headerPattern = Regex("^#*\\s*(New|Fixes):?$", RegexOption.IGNORE_CASE)

        private fun parseBullets(lines: List<String>): WhatsNew? {
            // Without any New or Fixes header line, this layout is not attempted.
            if (lines.none { headerPattern.matches(it) }) return null

            val features = mutableListOf<String>()
            val fixes = mutableListOf<String>()
            // Stays null until the first header, so an item before any header rejects the whole
            // layout.
            var inFeatures: Boolean? = null

            for (line in lines) {
                val header = headerPattern.matchEntire(line)
                // Items need a space after the marker, so "-item" is not an item.
                val isItem = line.startsWith("- ") || line.startsWith("* ")
                // Any line that is neither a header nor an item makes the whole layout fail,
                // leaving parse to try the other formats.
                when {
                    header != null -> inFeatures = header.groupValues[1].equals("new", ignoreCase = true)
                    isItem && inFeatures != null ->
                        if (inFeatures) features += line.drop(2).trim() else fixes += line.drop(2).trim()
                    else -> return null
                }
            }

            val result = WhatsNew(features, fixes)
            // Headers with no items return null, so parse can still try the conventional format.
            return if (result.isEmpty) null else result
        }

        // Text whose first word looks like an identifier (contains '_', '`' or '.') is kept verbatim;
        // other text gets its first letter upper-cased.
        private fun looksLikeIdentifier(text: String): Boolean =
            text.substringBefore(' ').let { "_" in it || "`" in it || "." in it }
    }
}
