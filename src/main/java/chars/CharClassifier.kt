/*
 * Decides whether a character belongs to East Asian text, testing its Unicode script first and
 * falling back to its Unicode block.
 */
package chars

object CharClassifier {
    private val cjkScripts = setOf(
        Character.UnicodeScript.HAN,
        Character.UnicodeScript.HIRAGANA,
        Character.UnicodeScript.KATAKANA,
        Character.UnicodeScript.HANGUL,
        Character.UnicodeScript.BOPOMOFO,
    )
    /**
     * Matched by block because characters here, such as ideographic punctuation or full-width
     * Latin letters, report scripts outside the set above.
     */
    private val cjkBlocks = setOf(
        Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION,
        Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS,
    )

    // Han, kana, Hangul and Bopomofo letters, CJK punctuation and full-width forms.
    fun isCjk(char: Char): Boolean =
        Character.UnicodeScript.of(char.code) in cjkScripts || Character.UnicodeBlock.of(char) in cjkBlocks
}
