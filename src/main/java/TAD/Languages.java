package TAD;

/**
 * Languages of the current DandD instance and the one chosen for display.
 * languages and numberOfLanguages follow the Title element of the instance; languageNumber is
 * the column of languageName in languages. DefaultLanguage comes from the locale or the
 * BaseLanguage item of the config, and languageNames from the dictionary (for the config dialog).
 */
public class Languages {
  TRAD env;

  public String DefaultLanguage = "English";  //   base language of the user
  public String[] languages = null;           //   languages of the instance
  public String[] languageNames = null;       //   "", key language, dictionary languages
  public int numberOfLanguages = 1;
  public int languageNumber = 0;              //   index of languageName in languages
  public String languageName = null;          //   language shown

  public Languages(TRAD env) {
    this.env = env;
  }

  /**
   * Before any instance is loaded the default language is shown.
   */
  public String getLanguageName() {
    if (languageName == null) return DefaultLanguage;
    return languageName;
  }

  public int getLanguageNumber() {
    return languageNumber;
  }

  public String[] getLanguages() {
    return languages;
  }

  public void setLanguages(String[] langs) {
    languages = langs;
    numberOfLanguages = langs.length;
  }

  /**
   * A name that is not among the languages of the instance falls back to the first one.
   */
  public void setLanguage(String lang) {
    languageNumber = 0;
    for (int i = 0; i < languages.length; i++) {
      if (languages[i].equals(lang)) {
        languageNumber = i;
        break;
      }
    }
    languageName = languages[languageNumber];
  }

  /**
   * Back to the default language only, as for a flat file that carries no language.
   */
  public void resetLanguage() {
    setLanguages(new String[] {DefaultLanguage});
    setLanguage(DefaultLanguage);
  }
}
