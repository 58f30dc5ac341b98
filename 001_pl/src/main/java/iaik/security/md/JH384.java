/*
 * Configures superclass a with an engine that takes 48, 64 and a fixed 128-byte table. The static
 * initializer builds the table a single time, before the first constructor can execute, and each
 * constructor then obtains its engine from createEngine, which selects class n when the inherited
 * static field a equals 32 and class o for any other value. Since one array object goes to every
 * engine, the table is shared by all instances.
 */
package iaik.security.md;

public final class JH384
extends a {
    /**
     * Class-wide and final in reference only, so its bytes remain writable; a change made through
     * one engine holding this array would be visible to every engine created afterwards.
     */
    private static final byte[] initialState;

    public JH384() {
        super(createEngine());
    }

    /**
     * Looks at static field a on every call, so each instance gets the class matching a at that
     * moment; both branches pass 48 first, 64 second and then the shared table, differing only in
     * class.
     */
    private static m createEngine() {
        if (a == 32) {
            return new n(48, 64, initialState);
        }
        return new o(48, 64, initialState);
    }

    protected void a() {
        throw new AbstractMethodError();
    }

    protected void a(byte[] buffer, int offset) {
        throw new AbstractMethodError();
    }

    protected void b(byte[] buffer, int offset) {
        throw new AbstractMethodError();
    }

    protected void engineReset() {
        throw new AbstractMethodError();
    }

    static {
        // Assigns all 128 positions, 0 through 127, in ascending order; the values must be kept
        // exactly, since both engine classes are given this array as it stands.
        byte[] state = new byte[128];
        state[0] = 72;
        state[1] = 30;
        state[2] = 59;
        state[3] = -58;
        state[4] = -40;
        state[5] = 19;
        state[6] = 57;
        state[7] = -118;
        state[8] = 109;
        state[9] = 59;
        state[10] = 94;
        state[11] = -119;
        state[12] = 74;
        state[13] = -34;
        state[14] = -121;
        state[15] = -101;
        state[16] = 99;
        state[17] = -6;
        state[18] = -22;
        state[19] = 104;
        state[20] = -44;
        state[21] = -128;
        state[22] = -83;
        state[23] = 46;
        state[24] = 51;
        state[25] = 44;
        state[26] = -53;
        state[27] = 33;
        state[28] = 72;
        state[29] = 15;
        state[30] = -126;
        state[31] = 103;
        state[32] = -104;
        state[33] = -82;
        state[34] = -56;
        state[35] = 77;
        state[36] = -112;
        state[37] = -126;
        state[38] = -71;
        state[39] = 40;
        state[40] = -44;
        state[41] = 85;
        state[42] = -22;
        state[43] = 48;
        state[44] = 65;
        state[45] = 17;
        state[46] = 66;
        state[47] = 73;
        state[48] = 54;
        state[49] = -11;
        state[50] = 85;
        state[51] = -78;
        state[52] = -110;
        state[53] = 72;
        state[54] = 71;
        state[55] = -20;
        state[56] = -57;
        state[57] = 37;
        state[58] = 10;
        state[59] = -109;
        state[60] = -70;
        state[61] = -12;
        state[62] = 60;
        state[63] = -31;
        state[64] = 86;
        state[65] = -101;
        state[66] = 127;
        state[67] = -118;
        state[68] = 39;
        state[69] = -37;
        state[70] = 69;
        state[71] = 76;
        state[72] = -98;
        state[73] = -4;
        state[74] = -67;
        state[75] = 73;
        state[76] = 99;
        state[77] = -105;
        state[78] = -81;
        state[79] = 14;
        state[80] = 88;
        state[81] = -97;
        state[82] = -62;
        state[83] = 125;
        state[84] = 38;
        state[85] = -86;
        state[86] = -128;
        state[87] = -51;
        state[88] = -128;
        state[89] = -64;
        state[90] = -117;
        state[91] = -116;
        state[92] = -99;
        state[93] = -21;
        state[94] = 46;
        state[95] = -38;
        state[96] = -118;
        state[97] = 121;
        state[98] = -127;
        state[99] = -24;
        state[100] = -8;
        state[101] = -43;
        state[102] = 55;
        state[103] = 58;
        state[104] = -12;
        state[105] = 57;
        state[106] = 103;
        state[107] = -83;
        state[108] = -35;
        state[109] = -47;
        state[110] = 122;
        state[111] = 113;
        state[112] = -87;
        state[113] = -76;
        state[114] = -45;
        state[115] = -67;
        state[116] = -92;
        state[117] = 117;
        state[118] = -45;
        state[119] = -108;
        state[120] = -105;
        state[121] = 108;
        state[122] = 63;
        state[123] = -70;
        state[124] = -104;
        state[125] = 66;
        state[126] = 115;
        state[127] = 127;
        // Stored only once every entry is in place, so a constructor calling createEngine always
        // finds the table fully built.
        initialState = state;
    }
}
