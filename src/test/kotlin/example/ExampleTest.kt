/*
 * Runs the example with a temporary PNG path while capturing standard output. It then checks that
 * at least three line boxes and both item kinds were printed, and that the file starts with the
 * PNG signature bytes.
 */
package example

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

class ExampleTest {
    @Test
    fun examplePrintsWrappedLinesAndDrawsAPng(@TempDir dir: File) {
        val file = File(dir, "out.png")
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(file.path))
        } finally {
            // Restores standard output even if main throws, so later tests print normally.
            System.setOut(console)
        }
        val printed = out.toString()
        assertTrue("line 2 " in printed && "  text at " in printed && "  inline " in printed, printed)
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), file.readBytes().copyOf(4))
    }
}
