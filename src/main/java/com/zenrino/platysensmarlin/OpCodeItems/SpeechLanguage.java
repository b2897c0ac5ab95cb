/*
 * Names a spoken language by an English base name and a native-script name, with six shared
 * instances and an array listing them. Equality compares both names, so a separately built
 * instance with the same pair equals the shared one.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

public class SpeechLanguage {

    public static SpeechLanguage English = new SpeechLanguage("English", "English");
    public static SpeechLanguage Chinese = new SpeechLanguage("Chinese", "普通话");
    public static SpeechLanguage Russian = new SpeechLanguage("Russian", "русский");
    public static SpeechLanguage Japanese = new SpeechLanguage("Japanese", "日本語");
    public static SpeechLanguage Spanish = new SpeechLanguage("Spanish", "Español");
    public static SpeechLanguage Cantonese = new SpeechLanguage("Cantonese", "粵語");

    private String baseName;
    private String nativeName;

    /**
     * Must stay below the six constants, because static fields initialize in order and an earlier
     * placement would fill it with nulls.
     */
    public static SpeechLanguage[] supportedLanguages = new SpeechLanguage[]{
            English, Chinese, Russian, Japanese, Spanish, Cantonese
    };

    public SpeechLanguage(String baseName, String nativeName)
    {
        this.baseName = baseName;
        this.nativeName = nativeName;
    }

    /**
     * The argument's names must be non-null, since equals is called on them. Anything that is not
     * a SpeechLanguage, including null, gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SpeechLanguage)
        {
            SpeechLanguage that = (SpeechLanguage)o;

            if(that.baseName.equals(this.baseName) && that.nativeName.equals(this.nativeName))
            {
                return true;
            }
        }
        return false;
    }

    public String getBaseName() {
        return this.baseName;
    }

    public String getNativeName() {
        return this.nativeName;
    }
}
