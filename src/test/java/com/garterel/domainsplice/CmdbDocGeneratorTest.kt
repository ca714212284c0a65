/*
 * Runs the CMDB doc generator in a child JVM and checks its Markdown against the built-in trees,
 * class by class, for columns and relations.
 */
package com.garterel.domainsplice

import com.garterel.domainsplice.collection.cmdbSync.definition.builtInTrees
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class CmdbDocGeneratorTest {
    @Test
    fun `the docs list every built-in class with its columns and relations`() {
        // As the README runs it: from a folder holding doc/generated.
        val folder = Files.createTempDirectory("cmdb-docs").toFile().apply { File(this, "doc/generated").mkdirs() }
        // Same java and classpath as the test. The child works in the temp folder, and its output
        // goes to the test's console.
        val generator = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "com.garterel.domainsplice.generators.CmdbDocGeneratorKt").directory(folder).inheritIO().start()
        // A non-zero exit code fails here, before the file is read.
        assertEquals(0, generator.waitFor())
        val docs = File(folder, "doc/generated/cmdb_properties_and_relations.md").readText()
        // The text is already in memory, so the folder can be deleted before the assertions.
        folder.deleteRecursively()

        builtInTrees().forEach { tree ->
            tree.syncClasses.forEach { syncClass ->
                val section = "## ${syncClass.resourceType.serviceNow.cmdbCiClass} (${syncClass.resourceType.vROps})\n"
                // A class section runs from its heading to the first blank line, and the first
                // match of the heading lies in the properties part.
                val properties = docs.substringAfter(section).substringBefore("\n\n")
                syncClass.columns.forEach { assertTrue(properties.contains("\n|${it.cmdbColumn}|${it.vropsDataType}|"), "$section${it.cmdbColumn}") }
                // The same heading appears again under the relationships title, hence the search
                // after that title.
                val relations = docs.substringAfter("# CMDB Sync Relationships").substringAfter(section).substringBefore("\n\n")
                syncClass.relationships.forEach {
                    val child = tree.getCiClassByIdentifier(it.childClassIdentifier).resourceType.serviceNow.cmdbCiClass
                    assertTrue(relations.contains("\n|$child|${it.relationshipType}|"), "$section$child")
                }
            }
        }
        // The discovery class's key column names the platform's field, not the CMDB column again.
        assertTrue(docs.contains("\n|account_id|IDENTIFIER|VMEntityVCID|None|\n|object_id|IDENTIFIER|VMEntityVCID|None|\n"), docs)
    }
}
