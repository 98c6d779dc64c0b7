package com.draterel.core.citizen.admin;

/** Die Texteingabefelder der NPC-Maske mit ihrem Selektor und, falls
 *  vorhanden, dem Feld, dessen Wert sie bearbeiten. */
public enum NpcInput {

    // ===== Suche =====
    SEARCH("#TSearch", null),

    /**
     * A null field marks inputs that do not edit one NpcField directly.
     */
    PICK("#TPick", null),

    // ===== Allgemein =====
    NAME("#TName", NpcField.NAME),
    GROUP("#TGroup", NpcField.GROUP),
    X("#TX", NpcField.POS_X),
    Y("#TY", NpcField.POS_Y),
    Z("#TZ", NpcField.POS_Z),

    // ===== Aussehen =====
    SKIN("#TSkin", NpcField.SKIN),
    SCALE("#TScale", NpcField.SCALE),
    FX_IN_DUR("#TFxInDur", NpcField.FX_IN_DUR),
    FX_OUT_DUR("#TFxOutDur", NpcField.FX_OUT_DUR),
    ATTACH("#TAttach", NpcField.ATTACH),
    EQ_ITEM("#TEqItem", null),
    TAG_FMT("#TTagFmt", NpcField.TAG_FORMAT),
    TAG_OFF("#TTagOff", NpcField.TAG_OFFSET),

    // ===== Verhalten =====
    SPEED("#TSpeed", NpcField.SPEED),
    WP_PAUSE("#TWpPause", NpcField.WP_PAUSE),
    PERM("#TPerm", NpcField.PERM),
    NOPERM("#TNoPerm", NpcField.NOPERM),

    // ===== Gespraech =====
    DLG_NEW("#TDlgNew", null),
    SHOP("#TShop", NpcField.SHOP),
    CMD("#TCmd", null),
    MSG("#TMsg", null),
    MSG_DELAY("#TMsgDelay", NpcField.MSG_DELAY),

    // ===== Reaktion =====
    DELAY("#TDelay", NpcField.RESPAWN_DELAY),
    DEATH("#TDeath", null),
    AE_INTERVAL("#TAeInterval", null),
    AE_RANGE("#TAeRange", null),
    AE_STOP("#TAeStop", null),
    PE_VALUE("#TPeValue", null),
    PE_RANGE("#TPeRange", null),
    PE_CD("#TPeCd", null),

    // ===== Texte je Sprache =====
    L0("#TL0", null),
    L1("#TL1", null),
    L2("#TL2", null),
    L3("#TL3", null),
    L4("#TL4", null),
    L5("#TL5", null),
    L6("#TL6", null),
    L7("#TL7", null),
    L8("#TL8", null),

    // ===== Neuer NPC =====
    NW_NAME("#TNwName", null),
    NW_ID("#TNwId", null),
    NW_GROUP("#TNwGroup", null),
    NW_SHOP("#TNwShop", null),
    NW_DLG("#TNwDlg", null),

    // ===== Neue ID =====
    ID_NEW("#TIdNew", null);

    /**
     * The array order defines the language index: lang(i) returns LANGS[i], and langIndex()
     * returns the reverse.
     */
    private static final NpcInput[] LANGS = {
        L0, L1, L2, L3, L4, L5, L6, L7, L8,
    };

    /**
     * key() builds "@" plus the constant name, so renaming a constant changes its binding key.
     */
    private final String selector;
    private final NpcField field;

    NpcInput(String selector, NpcField field) {
        this.selector = selector;
        this.field = field;
    }

    public String selector() { return selector; }

    /** Feld, dessen Wert hier hineingeht, oder {@code null}, wenn die Eingabe
     *  keinem Feld direkt entspricht. */
    public NpcField field() { return field; }

    /** Binding-Schluessel der Eingabe. */
    public String key() { return "@" + name(); }

    /**
     * For example, lang(2) returns L2. An index outside 0..8 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static NpcInput lang(int index) { return LANGS[index]; }

    /** Index unter den Sprachfeldern L0..L8, sonst {@code -1}. */
    public int langIndex() {
        // This is a linear scan over nine entries. For example, L3 gives 3 and NAME gives -1.
        for (int i = 0; i < LANGS.length; i++) if (LANGS[i] == this) return i;
        return -1;
    }
}
