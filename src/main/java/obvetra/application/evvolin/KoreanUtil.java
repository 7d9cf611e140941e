package obvetra.application.evvolin;

import android.text.TextUtils;

public class KoreanUtil {
    private static final char HANGUL_FIRST = 0xAC00;
    private static final char HANGUL_LAST = 0xD7A3;

    /**
     * Appends suffixIfFinalConsonant when the word ends in a Hangul syllable with a final
     * consonant (jongsung), otherwise suffixIfNot.
     */
    public static String getComleteWordByJongsung(String word, String suffixIfFinalConsonant, String suffixIfNot) {
        if (TextUtils.isEmpty(word)) {
            return word;
        }
        char last = word.charAt(word.length() - 1);
        if (last >= HANGUL_FIRST && last <= HANGUL_LAST && (last - HANGUL_FIRST) % 28 != 0) {
            return word + suffixIfFinalConsonant;
        }
        return word + suffixIfNot;
    }
}
