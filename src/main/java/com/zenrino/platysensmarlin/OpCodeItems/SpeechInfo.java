/*
 * Describes each speech option as a primary SpeechLanguage, a list of integer codes and a list of
 * languages. There is one preset per language plus a Test preset, and supportedLanguages gathers
 * all seven presets in a fixed order.
 */
package com.zenrino.platysensmarlin.OpCodeItems;

public class SpeechInfo {
    private int[] codeList;

    /**
     * Lists four codes, including two -1 entries, and names only English in its language list.
     */
    public static SpeechInfo English = new SpeechInfo(SpeechLanguage.English,
            new int[]{-1,-1,0,1},
            new SpeechLanguage[]{SpeechLanguage.English});

    /**
     * Each non-English preset pairs two codes with its own language followed by English.
     */
    public static SpeechInfo Chinese = new SpeechInfo(SpeechLanguage.Chinese,
            new int[]{2,3},
            new SpeechLanguage[]{SpeechLanguage.Chinese, SpeechLanguage.English});

    public static SpeechInfo Russian = new SpeechInfo(SpeechLanguage.Russian,
            new int[]{4,5},
        new SpeechLanguage[]{SpeechLanguage.Russian,SpeechLanguage.English});

    public static SpeechInfo Japanese = new SpeechInfo(SpeechLanguage.Japanese,
            new int[]{6,7},
            new SpeechLanguage[]{SpeechLanguage.Japanese, SpeechLanguage.English});

    public static SpeechInfo Spanish = new SpeechInfo(SpeechLanguage.Spanish,
            new int[]{8,9},
            new SpeechLanguage[]{SpeechLanguage.Spanish, SpeechLanguage.English});

    public static SpeechInfo Cantonese = new SpeechInfo(SpeechLanguage.Cantonese,
            new int[]{10,11},
            new SpeechLanguage[]{SpeechLanguage.Cantonese, SpeechLanguage.English});

    /**
     * Uses the single code 0xff, names English as its language and lists all six languages.
     */
    public static SpeechInfo Test = new SpeechInfo(SpeechLanguage.English,
            new int[]{0xff},
            new SpeechLanguage[]{SpeechLanguage.English, SpeechLanguage.Chinese, SpeechLanguage.Russian, SpeechLanguage.Japanese, SpeechLanguage.Spanish, SpeechLanguage.Cantonese});



    /**
     * Static fields initialize in textual order, so this array must stay below the presets. Placed
     * above them, it would hold nulls.
     */
    public static SpeechInfo[] supportedLanguages = new SpeechInfo[]{
            English, Chinese, Russian, Japanese, Spanish, Cantonese, Test
    };

    private SpeechLanguage language;
    private SpeechLanguage[] langList;


    /**
     * Stores the given arrays as they are, so changes to them by the caller or through the getters
     * show in this preset.
     */
    public SpeechInfo(SpeechLanguage language, int[] codeList, SpeechLanguage[] langList)
    {
        this.language = language;
        this.codeList = codeList;
        this.langList = langList;
    }



    public SpeechLanguage getLanguage() {
        return language;
    }

    public int[] getCodeList() {
        return codeList;
    }

    public SpeechLanguage[] getLangList() {
        return langList;
    }
}
