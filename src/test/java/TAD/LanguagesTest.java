/*
 * Checks that choosing a language finds its index among the set, that an unknown name falls back
 * to the first, and that a reset keeps only the default language.
 */
package TAD;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

// The language shown is looked up among the instance's languages; titles are indexed by its number.
class LanguagesTest {

  @Test
  void unknownLanguageFallsBackToFirstAndResetKeepsDefaultOnly() {
    Languages langs = new Languages(null);
    langs.setLanguages(new String[] {"English", "Japanese"});
    langs.setLanguage("Japanese");
    assertEquals(1, langs.getLanguageNumber());
    assertEquals("Japanese", langs.getLanguageName());

    // "French" is not in the set, so index 0 and its name are used.
    langs.setLanguage("French");
    assertEquals(0, langs.getLanguageNumber());
    assertEquals("English", langs.getLanguageName());

    langs.DefaultLanguage = "Japanese";
    // The reset replaces the list with the default alone, so it becomes language 0 of 1.
    langs.resetLanguage();
    assertArrayEquals(new String[] {"Japanese"}, langs.getLanguages());
    assertEquals(1, langs.numberOfLanguages);
    assertEquals(0, langs.getLanguageNumber());
  }
}
