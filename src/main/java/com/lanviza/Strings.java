/*
 * Holds the SDK's string constants in one place. Most are built at class initialization by passing
 * ROT13 text through decode, so their readable values exist only at run time; the rest are plain
 * literals such as key and thread names. A decode call is not a compile-time constant, so classes
 * that read those fields look them up in Strings at run time, while the literal fields are copied
 * into callers when they are compiled.
 */
package com.lanviza;

public class Strings {

    // strings that are the rot13 of their constant value
    public static final String ENCODED_TEXT_1 = decode("erfbyirqVagragNpgvivgvrf");
    /**
     * Initializers run in textual order the first time Strings is used, for example when
     * FeedbackManager reads the dialog title; decode reads no static field, so the order does not
     * matter and each value is computed once.
     */
    public static final String ENCODED_TEXT_2 = decode("vagragPngrtbel");
    public static final String ENCODED_TEXT_3 = decode("vagragRkgen");
    public static final String ENCODED_TEXT_4 =  decode("grfgsnvel.frffvba.nqqRiragf");
    public static final String ENCODED_TEXT_5 =  decode("grfgsnvel.frffvba.nqqFperrafubg");
    public static final String ENCODED_TEXT_6 = decode("grfgsnvel.frffvba.nqqOhvyqVasb");
    public static final String ENCODED_TEXT_7 = decode("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
    public static final String ENCODED_TEXT_8 = decode("grfgsnvel.frffvba.nqqPenfuErcbeg");
    public static final String ENCODED_TEXT_9 = decode("grfgsnvel.frffvba.nqqHfreSrrqonpx");
    public static final String ENCODED_TEXT_10 = decode("grfgsnvel.frffvba.fgnegFrffvba");
    public static final String ENCODED_TEXT_11 = decode("grfgsnvel.frffvba.erfhzrFrffvba");
    public static final String ENCODED_TEXT_12 = decode("grfgsnvel.frffvba.perngrGrfgre");
    public static final String ENCODED_TEXT_13 = decode("grfgsnvel.frffvba.irevslGrfgre");
    public static final String ENCODED_TEXT_14 = decode("grfgsnvel.frffvba.frgHfreQngn");
    public static final String ENCODED_TEXT_15 = decode("grfgsnvel.frffvba.nqqNabalzbhfPenfu");
    public static final String ENCODED_TEXT_16 = decode("grfgsnvel.frffvba.pybfrCerivbhfFrffvba");

    private static final String ENCODED_TEXT_17 = decode("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");
    public static final String ENCODED_TEXT_18 = decode("/flfgrz/ova/ybtpng -i oevrs");
    public static final String ENCODED_TEXT_19 = decode("ABGVPR");
    public static final String ENCODED_TEXT_20 = decode("Guvf ohvyq unf rkcverq.");
    public static final String ENCODED_TEXT_21 = decode("Hcqngr Erdhverq");
    public static final String ENCODED_TEXT_22 = decode("Guvf irefvba unf rkcverq. Cyrnfr hcqngr lbhe ncc abj.");
    public static final String ENCODED_TEXT_23 = decode("Rkvg");
    /**
     * A literal like this is a compile-time constant, so javac copies it into each class that
     * reads it, and changing it means recompiling those classes.
     */
    public static final String BUILD_EXPIRED_ACTION = "com.lanviza.buildExpired";
    public static final String ENCODED_TEXT_24 = decode("pbz.grfgsnvel.grezfNccebirq");
    public static final String ENCODED_TEXT_25 = "pbz.grfgsnvel.srrqonpxErcbegreRznvy";
    public static final String ENCODED_TEXT_26 = decode("Fubjvat ohvyq rkcverq qvnybt");
    public static final String ENCODED_TEXT_27 = decode("Fubjvat hctnqr erdhverq qvnybt");
    public static final String ENCODED_TEXT_28 = decode("Pbhyqa'g pnyy znva npgvivgl");
    /**
     * Used as the title of the prompt that showShakeDialog builds.
     */
    public static final String FEEDBACK_DIALOG_TITLE = decode("Jbhyq lbh yvxr gb cebivqr srrqonpx ?");
    /**
     * These six are the keys openFeedback uses for Intent extras; both the sender and the receiver
     * must use the fields rather than copied text, because the values are only known after
     * decoding.
     */
    public static final String EXTRA_TIMESTAMP = decode("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
    public static final String EXTRA_FEEDBACK_OPTIONS = decode("pbz.grfgsnvel.vagrag.rkgen.srrqonpxBcgvbaf");
    public static final String EXTRA_SESSION_TOKEN = decode("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");
    public static final String EXTRA_SERVER_ENDPOINT = decode("pbz.grfgsnvel.vagrag.rkgen.freireRaqcbvag");
    public static final String EXTRA_SCREEN_NAME = decode("pbz.grfgsnvel.vagrag.rkgen.fperraAnzr");
    public static final String EXTRA_SCREENSHOT_FILE_NAME = decode("pbz.grfgsnvel.vagrag.rkgen.fperrafubgSvyrAnzr");
    /**
     * Logged under SdkConstants.LOG_TAG each time showShakeDialog actually shows a prompt.
     */
    public static final String FEEDBACK_PROMPT_LOG = decode("Fubjvat Cebivqr-Srrqonpx qvnybt");

    public static final String MSG_FEEDBACK_SENT = decode("Srrqonpx frag fhpprffshyyl");
    public static final String MSG_FEEDBACK_FAILED = decode("Srrqonpx qryvirel snvyrq");
    public static final String MSG_FEEDBACK_CANCELLED = decode("Srrqonpx pnapryyrq");

    public static final String ENCODED_TEXT_32 = decode("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
    public static final String ENCODED_TEXT_33 = decode("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");

    public static final String ENCODED_TEXT_34 = decode("Bayl bar nppbhag ba qrivpr, fryrpgvat nhgbzngvpnyyl");



    public static final String ENCODED_TEXT_35 = decode("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");
    public static final String ENCODED_TEXT_36 = decode("gbxra");
    public static final String ENCODED_TEXT_37 = decode("fgnegGvzr");
    public static final String ENCODED_TEXT_38 = decode("qrivprQngn");
    public static final String ENCODED_TEXT_39 = decode("vafgnyyreCnpxntrAnzr");
    public static final String ENCODED_TEXT_40 = decode("ntragIrefvba");
    public static final String ENCODED_TEXT_41 = decode("irefvba");

    public static final String ENCODED_TEXT_42 = decode("Oynpx fperrafubg, vtabevat..");
    public static final String ENCODED_TEXT_43 = decode("Fraqvat fperrafubg sbe npgvivgl: ");
    public static final String ENCODED_TEXT_44 = decode("npgvivglAnzr");
    public static final String ENCODED_TEXT_45 = decode("sebzNpgvivgl");
    public static final String ENCODED_TEXT_46 = decode("vagragGlcr");
    public static final String ENCODED_TEXT_47 = decode("vagragNpgvba");
    public static final String ENCODED_TEXT_48 = decode("erdhrfgPbqr");
    public static final String ENCODED_TEXT_49 = decode("qngn:vzntr/cat;onfr64,");

    public static final String ENCODED_TEXT_50 = decode("Jung vf lbhe r-znvy ?");
    public static final String ENCODED_TEXT_51 = decode("Nqq na r-znvy");


    public static final String ENCODED_TEXT_52 = decode(".grfgsnvel.perqf");

    public static final String ENCODED_TEXT_53  = decode("Na reebe bppheerq, cyrnfr gel ntnva yngre.");
    public static final String ENCODED_TEXT_54 = decode("Pbhyq abg pbaarpg gb freire. Cyrnfr znxr fher argjbex vf ninvynoyr naq gel ntnva.");

    /**
     * From here the values are plain literals, readable as written, and, like
     * BUILD_EXPIRED_ACTION, inlined into callers at compile time.
     */
    public static final String EXCEPTION_DRAWING_VIEW_TREE = "Exception while drawing view tree";
    public static final String TASK_NAME = "taskName";
    public static final String PACKAGE_NAME = "packageName";
    public static final String CLASS_NAME = "className";
    public static final String ICON = "icon";
    public static final String UTIME = "utime";
    public static final String STIME = "stime";
    public static final String THREADS = "threads";
    public static final String STATE = "state";
    public static final String RECORDER_THREAD_NAME = "lanviza-recorder";
    public static final String SCREENSHOT_THREAD_NAME = "lanviza-screenshot-handler";
    public static final String ENCODED_TEXT_55 = decode("pbz.tbbtyr.nqf.NqIvrj");
    public static final String ENCODED_TEXT_56 = decode("pbz.havgl3q.cynlre.HavglCynlre");
    public static final String ENCODED_TEXT_57 = decode("wnin.hgvy.pbapheerag.PbapheeragYvaxrqDhrhr");
    public static final String ENCODED_TEXT_58 = decode("zFhesnprUbyqre");
    public static final String ENCODED_TEXT_59 = decode("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");
    public static final String ENCODED_TEXT_60 = decode("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
    public static final String ENCODED_TEXT_61 = decode("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");
    public static final String UPGRADE_URL = "upgradeUrl";
    public static final String APP_NAME = "appName";
    public static final String NEW_VERSION = "newVersion";
    public static final String CODE = "code";
    public static final String FAIL = "fail";
    public static final String OK = "ok";
    public static final String IS_UPGRADE_MANDATORY = "isUpgradeMandatory";
    /**
     * These short lowercase names are ordinary literals, so renaming a value here changes the text
     * every compiled reader uses only after those readers are rebuilt.
     */
    public static final String CPU = "cpu";
    public static final String GPS = "gps";
    public static final String WIFI = "wifi";
    public static final String LOGCAT = "logcat";
    public static final String SESSION_LENGTH = "session-length";
    public static final String NETWORK = "network";
    public static final String BATTERY = "battery";
    public static final String MEMORY = "memory";
    public static final String MIC = "mic";
    public static final String RECORD_AUDIO = "record-audio";
    public static final String ANONYMOUS = "anonymous";
    public static final String PHONE_SIGNAL = "phone-signal";
    public static final String SHAKE = "shake";
    public static final String SCREENSHOT_INTERVAL = "screenshot-interval";
    public static final String VIDEO = "video";
    public static final String VIDEO_WIFI = "video=wifi";
    public static final String VIDEO_QUALITY= "video-quality";
    public static final String VIDEO_ONLY_WIFI= "video-only-wifi";
    public static final String DATA_ONLY_WIFI= "data-only-wifi";
    public static final String VIDEO_FRONT_CAMERA = "video-front-camera";
    public static final String HIDE_USER_INPUT = "hide-user-input";
    public static final String RECORD_ON_BACKGROUND = "record-on-background";
    public static final String VERIFY_EMAIL = "verify-email";
    public static final String ANR = "anr";
    public static final String STACKTRACE_TAG = "lanviza-stacktrace";

    /**
     * Decode string encoded using ROT-13 encoding
     *
     * @param source The encoded data
     * @return the decoded data
     */
    static String decode(String source) {

        // ROT13 maps each char to exactly one char, so the input length is the exact capacity
        // needed.
        StringBuilder sb = new StringBuilder(source.length());
        // Works on UTF-16 chars one at a time; surrogate halves and other non-ASCII chars fall
        // outside every range and pass through unchanged.
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            // Each half of the alphabet shifts into the other: 'c' (99) plus 13 gives 'p' (112),
            // and 'P' minus 13 gives 'C', so applying decode twice returns the input and the same
            // method also encodes.
            if      (c >= 'a' && c <= 'm') c += 13;
            else if (c >= 'A' && c <= 'M') c += 13;
            else if (c >= 'n' && c <= 'z') c -= 13;
            else if (c >= 'N' && c <= 'Z') c -= 13;
            // Digits, spaces and punctuation reach here unchanged, so "a.1" becomes "n.1".
            sb.append(c);
        }

        // An empty source gives an empty string; a null source throws at source.length() before
        // the loop.
        return sb.toString();
    }
}
