/*
 * Holds fixed tables of integer ids, each a public static final int array, with no methods and no
 * logic beyond the initializers, so everything a reader depends on lies in the values, their count
 * and their order. Every non-empty array is strictly ascending, which puts each eight-digit value
 * (16842752 up to 16844359) ahead of each ten-digit value (2130903040 up to 2130904273) within it.
 * Many tables repeat values of others, some wholly, and four are empty. The arrays are built once,
 * when the class is first initialized, and the same objects are then shared by every reader.
 */
package app.resources;

/**
 * Declared final, so no subclass can add or hide tables; it declares no constructor, so Java
 * supplies a public no-argument one, but every member is static and an instance reaches nothing
 * extra.
 */
public final class StyleableAttrIds {

    /**
     * 29 ascending ten-digit entries; index 0 holds 2130903103 and index 28 holds 2130904202. The
     * final modifier fixes only the field's reference: code can still assign attrIdsA[i], and
     * because the one array is shared, every other reader then sees the new value. Each
     * initializer builds its own array, so values it shares with attrIdsE are separate copies.
     */
    public static final int[] attrIdsA = new int[]{
            2130903103,
            2130903111,
            2130903112,
            2130903302,
            2130903303,
            2130903304,
            2130903305,
            2130903306,
            2130903307,
            2130903345,
            2130903368,
            2130903369,
            2130903409,
            2130903514,
            2130903521,
            2130903527,
            2130903528,
            2130903532,
            2130903548,
            2130903569,
            2130903690,
            2130903919,
            2130903965,
            2130903976,
            2130903977,
            2130904072,
            2130904076,
            2130904189,
            2130904202
    };
    /**
     * One entry, so 0 is the only valid index and attrIdsB[1] throws
     * ArrayIndexOutOfBoundsException; its value 16842931 also opens attrIdsUpperT, attrIdsY0 and
     * attrIdsI1.
     */
    public static final int[] attrIdsB = new int[]{16842931};
    /**
     * One entry, 16843071, a value that also sits inside attrIdsUpperC, attrIdsUpperO,
     * attrIdsUpperP, attrIdsUpperR, attrIdsUpperT1 and attrIdsUpperW1.
     */
    public static final int[] attrIdsC = new int[]{16843071};
    /**
     * Empty: length is 0, a for-each loop over it runs no iterations, and any index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] attrIdsD = new int[]{};
    /**
     * Six entries, five of them also in attrIdsA; 2130903238 at index 2 is the one attrIdsA lacks,
     * placed between 2130903111 and 2130903514 to keep ascending order.
     */
    public static final int[] attrIdsE = new int[]{
            2130903103,
            2130903111,
            2130903238,
            2130903514,
            2130904076,
            2130904202
    };
    /**
     * Two ascending entries, so index 0 gives 2130903431 and index 1 gives 2130903554.
     */
    public static final int[] attrIdsF = new int[]{
            2130903431,
            2130903554
    };
    /**
     * Eight entries: the one eight-digit value, 16842994, comes first at index 0 because of the
     * ascending order, followed by seven ten-digit values; 16842994 also appears in attrIdsUpperP1
     * and attrIdsD2.
     */
    public static final int[] attrIdsG = new int[]{
            16842994,
            2130903163,
            2130903164,
            2130903677,
            2130903678,
            2130903915,
            2130904026,
            2130904030
    };
    public static final int[] attrIdsH = new int[]{2130903104};
    /**
     * Six eight-digit entries with no ten-digit value; attrIdsUpperJ1 holds the same six values in
     * the same order, but the two fields refer to distinct arrays, so writing an element of one
     * leaves the other unchanged.
     */
    public static final int[] attrIdsI = new int[]{
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };
    /**
     * Two entries; 16843161 at index 1 also opens attrIdsK and is the only entry of
     * attrIdsUpperK1.
     */
    public static final int[] attrIdsJ = new int[]{
            16842960,
            16843161
    };
    /**
     * Four entries: the shared value 16843161, then three consecutive values 16843849 to 16843851
     * at indexes 1 to 3.
     */
    public static final int[] attrIdsK = new int[]{
            16843161,
            16843849,
            16843850,
            16843851
    };
    /**
     * Eight entries: three eight-digit values at indexes 0 to 2 and five ten-digit values at
     * indexes 3 to 7; index 3 holds 2130903409, which recurs in many tables here, including
     * attrIdsA, attrIdsW and the one-entry attrIdsUpperY.
     */
    public static final int[] attrIdsL = new int[]{
            16842964,
            16843919,
            16844096,
            2130903409,
            2130903432,
            2130903667,
            2130903668,
            2130904061
    };
    /**
     * Four entries in two adjacent pairs, 2130904053 with 2130904054 and 2130904058 with
     * 2130904059; the two values between them, 2130904056 and 2130904057, make up attrIdsUpperJ
     * instead.
     */
    public static final int[] attrIdsM = new int[]{
            2130904053,
            2130904054,
            2130904058,
            2130904059
    };
    /**
     * Three consecutive values, so index i holds 2130903664 + i for i from 0 to 2.
     */
    public static final int[] attrIdsN = new int[]{
            2130903664,
            2130903665,
            2130903666
    };
    /**
     * Four entries: one eight-digit value at index 0, then 2130904044 and the adjacent pair
     * 2130904187 and 2130904188.
     */
    public static final int[] attrIdsO = new int[]{
            16843033,
            2130904044,
            2130904187,
            2130904188
    };
    /**
     * Same shape as attrIdsO, one eight-digit value followed by three ten-digit ones, here the
     * consecutive run 2130904183 to 2130904185 at indexes 1 to 3.
     */
    public static final int[] attrIdsP = new int[]{
            16843074,
            2130904183,
            2130904184,
            2130904185
    };
    /**
     * Seven eight-digit entries and no ten-digit value; 16842804 at index 0 also leads attrIdsR,
     * attrIdsUpperD, attrIdsUpperT0, attrIdsUpperU1 and attrIdsUpperW1.
     */
    public static final int[] attrIdsQ = new int[]{
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };
    /**
     * 21 entries, one eight-digit value then twenty ten-digit ones; the run 2130903390 to
     * 2130903398 skips 2130903394, which attrIdsUpperX holds, and the last four values match the
     * last four of attrIdsUpperR1 in the same order.
     */
    public static final int[] attrIdsR = new int[]{
            16842804,
            2130903096,
            2130903097,
            2130903098,
            2130903099,
            2130903100,
            2130903390,
            2130903391,
            2130903392,
            2130903393,
            2130903395,
            2130903396,
            2130903397,
            2130903398,
            2130903461,
            2130903492,
            2130903501,
            2130903595,
            2130903670,
            2130904118,
            2130904167
    };
    /**
     * The largest table here, 127 entries: two eight-digit values at indexes 0 and 1, then 125
     * ten-digit values. Index 2 holds 2130903040, the smallest ten-digit value in the file, and
     * 2130903040 + k sits at index k + 2 for k from 0 to 12; the run then skips 2130903053, which
     * appears in attrIdsUpperX0, so from 2130903054 onward the offset is k + 1.
     */
    public static final int[] attrIdsS = new int[]{
            16842839,
            16842926,
            2130903040,
            2130903041,
            2130903042,
            2130903043,
            2130903044,
            2130903045,
            2130903046,
            2130903047,
            2130903048,
            2130903049,
            2130903050,
            2130903051,
            2130903052,
            2130903054,
            2130903055,
            2130903056,
            2130903057,
            2130903058,
            2130903059,
            2130903060,
            2130903061,
            2130903062,
            2130903063,
            2130903064,
            2130903065,
            2130903066,
            2130903067,
            2130903068,
            2130903069,
            2130903070,
            2130903071,
            2130903072,
            2130903076,
            2130903077,
            2130903078,
            2130903079,
            2130903080,
            2130903095,
            2130903137,
            2130903155,
            2130903156,
            2130903157,
            2130903158,
            2130903159,
            2130903166,
            2130903167,
            2130903192,
            2130903202,
            2130903252,
            2130903253,
            2130903254,
            2130903256,
            2130903257,
            2130903258,
            2130903259,
            2130903276,
            2130903278,
            2130903289,
            2130903317,
            2130903360,
            2130903361,
            2130903362,
            2130903371,
            2130903376,
            2130903402,
            2130903403,
            2130903406,
            2130903407,
            2130903408,
            2130903527,
            2130903544,
            2130903673,
            2130903674,
            2130903675,
            2130903676,
            2130903679,
            2130903680,
            2130903681,
            2130903682,
            2130903683,
            2130903684,
            2130903685,
            2130903686,
            2130903687,
            2130903943,
            2130903944,
            2130903945,
            2130903964,
            2130903966,
            2130903982,
            2130903984,
            2130903985,
            2130903986,
            2130904003,
            2130904005,
            2130904006,
            2130904007,
            2130904041,
            2130904042,
            2130904083,
            2130904141,
            2130904143,
            2130904144,
            2130904145,
            2130904147,
            2130904148,
            2130904149,
            2130904150,
            2130904156,
            2130904157,
            2130904206,
            2130904207,
            2130904210,
            2130904211,
            2130904250,
            2130904259,
            2130904260,
            2130904261,
            2130904262,
            2130904263,
            2130904264,
            2130904265,
            2130904266,
            2130904267,
            2130904268
    };
    /**
     * Twelve ten-digit entries; 2130903105 at index 0 also opens attrIdsV and sits at index 1 of
     * attrIdsUpperF0.
     */
    public static final int[] attrIdsT = new int[]{
            2130903105,
            2130903115,
            2130903116,
            2130903118,
            2130903119,
            2130903120,
            2130903529,
            2130903530,
            2130903873,
            2130903925,
            2130904248,
            2130904249
    };
    /**
     * Nine entries, one eight-digit; the tail 2130904219, 2130904222, 2130904224 leaves out
     * 2130904220 and 2130904221, which attrIdsUpperD1 holds next to 2130904219.
     */
    public static final int[] attrIdsU = new int[]{
            16843065,
            2130903519,
            2130903549,
            2130903884,
            2130904017,
            2130904020,
            2130904219,
            2130904222,
            2130904224
    };
    /**
     * Three ten-digit entries sharing the value at index 0, 2130903105, with attrIdsT.
     */
    public static final int[] attrIdsV = new int[]{
            2130903105,
            2130903975,
            2130904004
    };
    /**
     * Twelve entries; the consecutive run 2130903449 to 2130903453 fills indexes 2 to 6, and the
     * closing three values 2130903936, 2130903938, 2130903939 also appear, in the same order, in
     * attrIdsY and attrIdsN0.
     */
    public static final int[] attrIdsW = new int[]{
            2130903113,
            2130903409,
            2130903449,
            2130903450,
            2130903451,
            2130903452,
            2130903453,
            2130903522,
            2130903918,
            2130903936,
            2130903938,
            2130903939
    };
    /**
     * Two entries, the eight-digit 16843072 at index 0 and the ten-digit 2130903563 at index 1.
     */
    public static final int[] attrIdsX = new int[]{
            16843072,
            2130903563
    };
    /**
     * 22 entries, three eight-digit at indexes 0 to 2 and nineteen ten-digit after; indexes 13 to
     * 19 hold exactly the seven values of attrIdsN0 in the same order, and the table ends with the
     * pair 2130904011, 2130904014 at indexes 20 and 21.
     */
    public static final int[] attrIdsY = new int[]{
            16843039,
            16843040,
            16843840,
            2130903113,
            2130903127,
            2130903128,
            2130903129,
            2130903130,
            2130903131,
            2130903133,
            2130903134,
            2130903135,
            2130903509,
            2130903823,
            2130903824,
            2130903825,
            2130903936,
            2130903938,
            2130903939,
            2130903942,
            2130904011,
            2130904014
    };
    /**
     * One entry, 2130903081, so only index 0 is valid.
     */
    public static final int[] attrIdsZ = new int[]{2130903081};
    public static final int[] attrIdsUpperA = new int[]{
            2130903981,
            2130904016
    };
    /**
     * Three entries: 2130904189, which alone makes up attrIdsB0, then the adjacent pair 2130904203
     * and 2130904204.
     */
    public static final int[] attrIdsUpperB = new int[]{
            2130904189,
            2130904203,
            2130904204
    };
    /**
     * Thirteen entries; indexes 8 to 12 hold 2130903308, 2130903309, 2130903311, 2130903312 and
     * 2130903314, a subset of the seven consecutive values 2130903308 to 2130903314 in
     * attrIdsUpperB1.
     */
    public static final int[] attrIdsUpperC = new int[]{
            16843071,
            16843072,
            2130903181,
            2130903182,
            2130903183,
            2130903185,
            2130903186,
            2130903187,
            2130903308,
            2130903309,
            2130903311,
            2130903312,
            2130903314
    };
    /**
     * 42 entries, seven eight-digit at indexes 0 to 6 and 35 ten-digit from index 7; the pair
     * 2130904011 and 2130904014, the whole of attrIdsUpperR0, sits at indexes 37 and 38, and the
     * last index, 41, holds 2130904168.
     */
    public static final int[] attrIdsUpperD = new int[]{
            16842804,
            16842901,
            16842904,
            16842923,
            16843039,
            16843087,
            16843237,
            2130903195,
            2130903196,
            2130903200,
            2130903201,
            2130903203,
            2130903204,
            2130903205,
            2130903207,
            2130903208,
            2130903209,
            2130903210,
            2130903211,
            2130903212,
            2130903213,
            2130903218,
            2130903219,
            2130903220,
            2130903222,
            2130903231,
            2130903232,
            2130903233,
            2130903234,
            2130903235,
            2130903236,
            2130903237,
            2130903422,
            2130903520,
            2130903533,
            2130903537,
            2130903993,
            2130904011,
            2130904014,
            2130904023,
            2130904158,
            2130904168
    };
    /**
     * Seven entries; 2130904009 and 2130904032 also appear, with 2130903193, in attrIdsUpperK0.
     */
    public static final int[] attrIdsUpperE = new int[]{
            2130903194,
            2130903214,
            2130903215,
            2130903216,
            2130904009,
            2130904031,
            2130904032
    };
    /**
     * Three entries, 2130903550, 2130903552 and 2130903553; the skipped 2130903551 sits in
     * attrIdsZ0.
     */
    public static final int[] attrIdsUpperF = new int[]{
            2130903550,
            2130903552,
            2130903553
    };
    public static final int[] attrIdsUpperG = new int[]{
            2130903227,
            2130903230
    };
    /**
     * Three entries; 2130903861 at index 1 is also the single value of attrIdsR1.
     */
    public static final int[] attrIdsUpperH = new int[]{
            2130903228,
            2130903861,
            2130904010
    };
    /**
     * Nine entries; indexes 1 to 5 hold the consecutive run 2130903363 to 2130903367, and the last
     * value, 2130904025, also appears in attrIdsUpperN1.
     */
    public static final int[] attrIdsUpperI = new int[]{
            2130903239,
            2130903363,
            2130903364,
            2130903365,
            2130903366,
            2130903367,
            2130903545,
            2130903546,
            2130904025
    };
    /**
     * Two entries filling the gap between the two pairs of attrIdsM.
     */
    public static final int[] attrIdsUpperJ = new int[]{
            2130904056,
            2130904057
    };
    /**
     * 23 entries, all ten-digit; indexes 4 to 11 hold eight consecutive values 2130903434 to
     * 2130903441, and index 18 holds 2130904189.
     */
    public static final int[] attrIdsUpperK = new int[]{
            2130903243,
            2130903244,
            2130903245,
            2130903315,
            2130903434,
            2130903435,
            2130903436,
            2130903437,
            2130903438,
            2130903439,
            2130903440,
            2130903441,
            2130903448,
            2130903503,
            2130903876,
            2130903998,
            2130904000,
            2130904062,
            2130904189,
            2130904191,
            2130904192,
            2130904199,
            2130904205
    };
    public static final int[] attrIdsUpperL = new int[]{
            2130903608,
            2130903609
    };
    /**
     * Five entries, three eight-digit then two ten-digit; 16843173 at index 0 also opens attrIdsL0
     * and sits in attrIdsF1.
     */
    public static final int[] attrIdsUpperM = new int[]{
            16843173,
            16843551,
            16844359,
            2130903082,
            2130903591
    };
    /**
     * Four entries; 2130903168 at index 2 also opens attrIdsUpperO0 and attrIdsUpperQ0.
     */
    public static final int[] attrIdsUpperN = new int[]{
            16843015,
            2130903161,
            2130903168,
            2130903169
    };
    /**
     * 110 entries: 27 eight-digit values at indexes 0 to 26 and 83 ten-digit values from index 27.
     * The long run 2130903610 to 2130903660 lacks only 2130903652, which attrIdsUpperT holds, so
     * values after the gap sit one index lower than a plain offset would give.
     */
    public static final int[] attrIdsUpperO = new int[]{
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130903086,
            2130903122,
            2130903123,
            2130903124,
            2130903191,
            2130903297,
            2130903298,
            2130903389,
            2130903472,
            2130903473,
            2130903474,
            2130903475,
            2130903476,
            2130903477,
            2130903478,
            2130903479,
            2130903480,
            2130903481,
            2130903482,
            2130903483,
            2130903484,
            2130903486,
            2130903487,
            2130903488,
            2130903489,
            2130903490,
            2130903610,
            2130903611,
            2130903612,
            2130903613,
            2130903614,
            2130903615,
            2130903616,
            2130903617,
            2130903618,
            2130903619,
            2130903620,
            2130903621,
            2130903622,
            2130903623,
            2130903624,
            2130903625,
            2130903626,
            2130903627,
            2130903628,
            2130903629,
            2130903630,
            2130903631,
            2130903632,
            2130903633,
            2130903634,
            2130903635,
            2130903636,
            2130903637,
            2130903638,
            2130903639,
            2130903640,
            2130903641,
            2130903642,
            2130903643,
            2130903644,
            2130903645,
            2130903646,
            2130903647,
            2130903648,
            2130903649,
            2130903650,
            2130903651,
            2130903653,
            2130903654,
            2130903655,
            2130903656,
            2130903657,
            2130903658,
            2130903659,
            2130903660,
            2130903909,
            2130903910,
            2130903951,
            2130903958,
            2130904228,
            2130904230,
            2130904251
    };
    /**
     * 91 entries; next to attrIdsUpperO it adds 16842965 to 16842969, 16843699, 16843700,
     * 2130903294, 2130903602 and 2130903663, and leaves out among others the block 16843551 to
     * 16843560, while keeping the same run 2130903610 to 2130903660 without 2130903652.
     */
    public static final int[] attrIdsUpperP = new int[]{
            16842948,
            16842965,
            16842966,
            16842967,
            16842968,
            16842969,
            16842972,
            16843039,
            16843040,
            16843071,
            16843072,
            16843699,
            16843700,
            16843840,
            2130903122,
            2130903123,
            2130903124,
            2130903191,
            2130903294,
            2130903297,
            2130903298,
            2130903472,
            2130903473,
            2130903474,
            2130903475,
            2130903476,
            2130903477,
            2130903478,
            2130903479,
            2130903480,
            2130903481,
            2130903482,
            2130903483,
            2130903484,
            2130903486,
            2130903487,
            2130903488,
            2130903489,
            2130903490,
            2130903602,
            2130903610,
            2130903611,
            2130903612,
            2130903613,
            2130903614,
            2130903615,
            2130903616,
            2130903617,
            2130903618,
            2130903619,
            2130903620,
            2130903621,
            2130903622,
            2130903623,
            2130903624,
            2130903625,
            2130903626,
            2130903627,
            2130903628,
            2130903629,
            2130903630,
            2130903631,
            2130903632,
            2130903633,
            2130903634,
            2130903635,
            2130903636,
            2130903637,
            2130903638,
            2130903639,
            2130903640,
            2130903641,
            2130903642,
            2130903643,
            2130903644,
            2130903645,
            2130903646,
            2130903647,
            2130903648,
            2130903649,
            2130903650,
            2130903651,
            2130903653,
            2130903654,
            2130903655,
            2130903656,
            2130903657,
            2130903658,
            2130903659,
            2130903660,
            2130903663
    };
    /**
     * Two ten-digit entries, 2130903300 at index 0 and 2130903962 at index 1.
     */
    public static final int[] attrIdsUpperQ = new int[]{
            2130903300,
            2130903962
    };
    /**
     * 112 entries; relative to attrIdsUpperO it adds 16843189, 16843190 and 2130903359 and drops
     * the closing 2130904251, so later values sit at shifted indexes: 2130903389 is index 34 in
     * attrIdsUpperO but index 37 here.
     */
    public static final int[] attrIdsUpperR = new int[]{
            16842948,
            16842960,
            16842972,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843039,
            16843040,
            16843071,
            16843072,
            16843189,
            16843190,
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843701,
            16843702,
            16843770,
            16843840,
            2130903086,
            2130903122,
            2130903123,
            2130903124,
            2130903191,
            2130903297,
            2130903298,
            2130903359,
            2130903389,
            2130903472,
            2130903473,
            2130903474,
            2130903475,
            2130903476,
            2130903477,
            2130903478,
            2130903479,
            2130903480,
            2130903481,
            2130903482,
            2130903483,
            2130903484,
            2130903486,
            2130903487,
            2130903488,
            2130903489,
            2130903490,
            2130903610,
            2130903611,
            2130903612,
            2130903613,
            2130903614,
            2130903615,
            2130903616,
            2130903617,
            2130903618,
            2130903619,
            2130903620,
            2130903621,
            2130903622,
            2130903623,
            2130903624,
            2130903625,
            2130903626,
            2130903627,
            2130903628,
            2130903629,
            2130903630,
            2130903631,
            2130903632,
            2130903633,
            2130903634,
            2130903635,
            2130903636,
            2130903637,
            2130903638,
            2130903639,
            2130903640,
            2130903641,
            2130903642,
            2130903643,
            2130903644,
            2130903645,
            2130903646,
            2130903647,
            2130903648,
            2130903649,
            2130903650,
            2130903651,
            2130903653,
            2130903654,
            2130903655,
            2130903656,
            2130903657,
            2130903658,
            2130903659,
            2130903660,
            2130903909,
            2130903910,
            2130903951,
            2130903958,
            2130904228,
            2130904230
    };
    public static final int[] attrIdsUpperS = new int[]{
            2130903590,
            2130904060
    };
    /**
     * Seven entries; indexes 1 to 3 hold consecutive 2130903605 to 2130903607, and index 4 holds
     * 2130903652, the one value the 2130903610 to 2130903660 run in attrIdsUpperO lacks.
     */
    public static final int[] attrIdsUpperT = new int[]{
            16842931,
            2130903605,
            2130903606,
            2130903607,
            2130903652,
            2130903661,
            2130903662
    };
    /**
     * Nine entries; 2130903339 to 2130903344 fill indexes 1 to 6, then the run skips 2130903345,
     * which attrIdsA holds, and ends with 2130903346 and 2130903347.
     */
    public static final int[] attrIdsUpperU = new int[]{
            2130903094,
            2130903339,
            2130903340,
            2130903341,
            2130903342,
            2130903343,
            2130903344,
            2130903346,
            2130903347
    };
    /**
     * Three entries; 2130903348 at index 0 is one above the last value of attrIdsUpperU.
     */
    public static final int[] attrIdsUpperV = new int[]{
            2130903348,
            2130904209,
            2130904269
    };
    /**
     * Nine entries; the run 2130903377 to 2130903382 is followed by 2130903385, skipping
     * 2130903383 and 2130903384, which attrIdsG2 and attrIdsUpperH1 include.
     */
    public static final int[] attrIdsUpperW = new int[]{
            2130903377,
            2130903378,
            2130903379,
            2130903380,
            2130903381,
            2130903382,
            2130903385,
            2130903978,
            2130904008
    };
    /**
     * Eight ten-digit entries; index 4 holds 2130903394, the value the run in attrIdsR skips.
     */
    public static final int[] attrIdsUpperX = new int[]{
            2130903092,
            2130903093,
            2130903121,
            2130903251,
            2130903394,
            2130903508,
            2130904040,
            2130904171
    };
    /**
     * One entry, 2130903409, a value also found in attrIdsA, attrIdsL, attrIdsW, attrIdsUpperZ,
     * attrIdsC0 and others.
     */
    public static final int[] attrIdsUpperY = new int[]{2130903409};
    public static final int[] attrIdsUpperZ = new int[]{
            2130903242,
            2130903409,
            2130903442,
            2130903520,
            2130904023,
            2130904027
    };
    /**
     * Two consecutive values, 2130903125 and 2130903126; attrIdsD0 repeats the first one alone.
     */
    public static final int[] attrIdsA0 = new int[]{
            2130903125,
            2130903126
    };
    public static final int[] attrIdsB0 = new int[]{2130904189};
    /**
     * Seventeen entries with one eight-digit value, 16842766, at index 0; that value also opens
     * attrIdsUpperW0, attrIdsUpperD1 and attrIdsUpperT1, and indexes 13 and 14 hold the pair
     * 2130904011, 2130904014.
     */
    public static final int[] attrIdsC0 = new int[]{
            16842766,
            2130903113,
            2130903114,
            2130903136,
            2130903409,
            2130903422,
            2130903454,
            2130903455,
            2130903520,
            2130903531,
            2130903875,
            2130903974,
            2130903993,
            2130904011,
            2130904014,
            2130904023,
            2130904244
    };
    public static final int[] attrIdsD0 = new int[]{2130903125};
    public static final int[] attrIdsE0 = new int[]{
            2130903580,
            2130903671
    };
    /**
     * Seven consecutive values, so index i holds 2130903493 + i and the last index, 6, holds
     * 2130903499.
     */
    public static final int[] attrIdsF0 = new int[]{
            2130903493,
            2130903494,
            2130903495,
            2130903496,
            2130903497,
            2130903498,
            2130903499
    };
    /**
     * Ten entries, five eight-digit at indexes 0 to 4 and five ten-digit; the consecutive run
     * 2130903500 to 2130903502 sits at indexes 6 to 8.
     */
    public static final int[] attrIdsG0 = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130903491,
            2130903500,
            2130903501,
            2130903502,
            2130904235
    };
    public static final int[] attrIdsH0 = new int[]{
            16843017,
            16843264,
            2130903504
    };
    /**
     * Three eight-digit values; attrIdsJ0 is the same without 16842960, so 16842961 sits at index
     * 2 here and at index 1 there.
     */
    public static final int[] attrIdsI0 = new int[]{
            16842755,
            16842960,
            16842961
    };
    public static final int[] attrIdsJ0 = new int[]{
            16842755,
            16842961
    };
    /**
     * Twelve eight-digit entries and no ten-digit value; the last four are consecutive, 16844048
     * to 16844051 at indexes 8 to 11.
     */
    public static final int[] attrIdsK0 = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    /**
     * Two entries; 16844052 at index 1 is one above the last value of attrIdsK0.
     */
    public static final int[] attrIdsL0 = new int[]{
            16843173,
            16844052
    };
    /**
     * Nine ten-digit entries; the consecutive run 2130903994 to 2130903996 sits at indexes 5 to 7.
     */
    public static final int[] attrIdsM0 = new int[]{
            2130903084,
            2130903154,
            2130903316,
            2130903336,
            2130903934,
            2130903994,
            2130903995,
            2130903996,
            2130904253
    };
    /**
     * Seven entries equal in value and order to indexes 13 to 19 of attrIdsY, held as a separate
     * array.
     */
    public static final int[] attrIdsN0 = new int[]{
            2130903823,
            2130903824,
            2130903825,
            2130903936,
            2130903938,
            2130903939,
            2130903942
    };
    /**
     * Eighteen entries: twelve eight-digit values, 16843551 to 16843560, 16843770 and 16843840, at
     * indexes 0 to 11, then six ten-digit values from 2130903338 to 2130904230.
     */
    public static final int[] attrIdsO0 = new int[]{
            16843551,
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130903338,
            2130903507,
            2130903909,
            2130903911,
            2130904228,
            2130904230
    };
    /**
     * Twenty entries; like attrIdsO0 but without 16843552 and 16843553, and with the consecutive
     * run 2130904255 to 2130904258 at the end, so 2130903338 is index 12 in attrIdsO0 but index 10
     * here.
     */
    public static final int[] attrIdsP0 = new int[]{
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130903338,
            2130903507,
            2130903909,
            2130903911,
            2130904228,
            2130904230,
            2130904255,
            2130904256,
            2130904257,
            2130904258
    };
    /**
     * This and the next two tables are empty; each new int[]{} is its own object, so two of them
     * compare unequal with == while Arrays.equals reports them equal.
     */
    public static final int[] attrIdsQ0 = new int[]{};
    public static final int[] attrIdsR0 = new int[]{};
    public static final int[] attrIdsS0 = new int[]{};
    /**
     * Twelve ten-digit entries; the consecutive run 2130903953 to 2130903956 fills indexes 6 to 9.
     */
    public static final int[] attrIdsT0 = new int[]{
            2130903338,
            2130903389,
            2130903507,
            2130903588,
            2130903911,
            2130903951,
            2130903953,
            2130903954,
            2130903955,
            2130903956,
            2130904033,
            2130904228
    };
    /**
     * Twenty entries; the first sixteen match attrIdsP0, but the tail runs 2130904254 to
     * 2130904257 rather than 2130904255 to 2130904258, so index 16 holds 2130904254 here and
     * 2130904255 there.
     */
    public static final int[] attrIdsU0 = new int[]{
            16843551,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840,
            2130903338,
            2130903507,
            2130903909,
            2130903911,
            2130904228,
            2130904230,
            2130904254,
            2130904255,
            2130904256,
            2130904257
    };
    /**
     * Ten ten-digit entries; 2130903911 to 2130903913 fill indexes 1 to 3 and the last three
     * values are consecutive, 2130904232 to 2130904234.
     */
    public static final int[] attrIdsV0 = new int[]{
            2130903507,
            2130903911,
            2130903912,
            2130903913,
            2130903927,
            2130903929,
            2130903930,
            2130904232,
            2130904233,
            2130904234
    };
    /**
     * 68 entries, nine eight-digit then 59 ten-digit; its run from 2130903610 to 2130903660 lacks
     * both 2130903641 and 2130903652, whereas attrIdsUpperO lacks only the latter, and 2130903641
     * appears in attrIdsQ1.
     */
    public static final int[] attrIdsW0 = new int[]{
            16842948,
            16842996,
            16842997,
            16842999,
            16843000,
            16843001,
            16843002,
            16843701,
            16843702,
            2130903122,
            2130903123,
            2130903124,
            2130903191,
            2130903297,
            2130903298,
            2130903610,
            2130903611,
            2130903612,
            2130903613,
            2130903614,
            2130903615,
            2130903616,
            2130903617,
            2130903618,
            2130903619,
            2130903620,
            2130903621,
            2130903622,
            2130903623,
            2130903624,
            2130903625,
            2130903626,
            2130903627,
            2130903628,
            2130903629,
            2130903630,
            2130903631,
            2130903632,
            2130903633,
            2130903634,
            2130903635,
            2130903636,
            2130903637,
            2130903638,
            2130903639,
            2130903640,
            2130903642,
            2130903643,
            2130903644,
            2130903645,
            2130903646,
            2130903647,
            2130903648,
            2130903649,
            2130903650,
            2130903651,
            2130903653,
            2130903654,
            2130903655,
            2130903656,
            2130903657,
            2130903658,
            2130903659,
            2130903660,
            2130903874,
            2130903878,
            2130903883,
            2130903887
    };
    /**
     * Nine entries; five eight-digit values with 16843046 to 16843048 at indexes 2 to 4, then four
     * ten-digit values.
     */
    public static final int[] attrIdsX0 = new int[]{
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130903369,
            2130903374,
            2130903879,
            2130904022
    };
    /**
     * Four eight-digit entries and no ten-digit value, opening with the same 16842931 as attrIdsB.
     */
    public static final int[] attrIdsY0 = new int[]{
            16842931,
            16842996,
            16842997,
            16843137
    };
    public static final int[] attrIdsZ0 = new int[]{
            2130903547,
            2130903551
    };
    /**
     * Two consecutive eight-digit values, 16843436 and 16843437.
     */
    public static final int[] attrIdsUpperA0 = new int[]{
            16843436,
            16843437
    };
    /**
     * One entry, 2130903404, which also sits at index 4 of attrIdsUpperY1.
     */
    public static final int[] attrIdsUpperB0 = new int[]{2130903404};
    public static final int[] attrIdsUpperC0 = new int[]{
            2130903160,
            2130904117
    };
    public static final int[] attrIdsUpperD0 = new int[]{
            2130903223,
            2130903542,
            2130903543
    };
    /**
     * Fourteen consecutive values, so index i holds 2130903694 + i and the last index, 13, holds
     * 2130903707.
     */
    public static final int[] attrIdsUpperE0 = new int[]{
            2130903694,
            2130903695,
            2130903696,
            2130903697,
            2130903698,
            2130903699,
            2130903700,
            2130903701,
            2130903702,
            2130903703,
            2130903704,
            2130903705,
            2130903706,
            2130903707
    };
    /**
     * 26 entries; indexes 14 and 15 hold 2130903708 and 2130903709, just above attrIdsUpperE0's
     * last value, indexes 16 to 23 hold consecutive 2130904236 to 2130904243, and index 25 holds
     * 2130904273, the largest value in the file.
     */
    public static final int[] attrIdsUpperF0 = new int[]{
            2130903085,
            2130903105,
            2130903174,
            2130903175,
            2130903176,
            2130903177,
            2130903178,
            2130903179,
            2130903180,
            2130903597,
            2130903598,
            2130903599,
            2130903600,
            2130903688,
            2130903708,
            2130903709,
            2130904236,
            2130904237,
            2130904238,
            2130904239,
            2130904240,
            2130904241,
            2130904242,
            2130904243,
            2130904246,
            2130904273
    };
    /**
     * Four consecutive values, so index i holds 2130903106 + i.
     */
    public static final int[] attrIdsUpperG0 = new int[]{
            2130903106,
            2130903107,
            2130903108,
            2130903109
    };
    /**
     * Six consecutive values, 2130903833 to 2130903838, starting one above the last value of
     * attrIdsF2.
     */
    public static final int[] attrIdsUpperH0 = new int[]{
            2130903833,
            2130903834,
            2130903835,
            2130903836,
            2130903837,
            2130903838
    };
    public static final int[] attrIdsUpperI0 = new int[]{
            16843296,
            2130904028,
            2130904029
    };
    /**
     * 21 entries, six eight-digit at indexes 0 to 5; it ends with 2130904064 and 2130904065, a
     * pair that also closes attrIdsUpperN0 and attrIdsUpperB1.
     */
    public static final int[] attrIdsUpperJ0 = new int[]{
            16842964,
            16843191,
            16843192,
            16843193,
            16843194,
            16843237,
            2130903113,
            2130903114,
            2130903324,
            2130903409,
            2130903532,
            2130903534,
            2130903535,
            2130903536,
            2130903538,
            2130903539,
            2130903993,
            2130904011,
            2130904014,
            2130904064,
            2130904065
    };
    public static final int[] attrIdsUpperK0 = new int[]{
            2130903193,
            2130904009,
            2130904032
    };
    /**
     * Ten entries; one eight-digit value, then 2130903350 to 2130903353 at indexes 1 to 4, and the
     * table ends with the consecutive run 2130904270 to 2130904272.
     */
    public static final int[] attrIdsUpperL0 = new int[]{
            16843277,
            2130903350,
            2130903351,
            2130903352,
            2130903353,
            2130903924,
            2130903983,
            2130904270,
            2130904271,
            2130904272
    };
    /**
     * Ten entries; the four eight-digit values 16843191 to 16843194 at indexes 0 to 3 equal
     * indexes 1 to 4 of attrIdsUpperJ0.
     */
    public static final int[] attrIdsUpperM0 = new int[]{
            16843191,
            16843192,
            16843193,
            16843194,
            2130903561,
            2130903573,
            2130903574,
            2130903581,
            2130903582,
            2130903586
    };
    /**
     * Thirteen entries; it shares 2130903195 and 2130903200 with attrIdsUpperD, and between them
     * holds 2130903197 to 2130903199, which attrIdsUpperD lacks.
     */
    public static final int[] attrIdsUpperN0 = new int[]{
            16843237,
            2130903184,
            2130903195,
            2130903197,
            2130903198,
            2130903199,
            2130903200,
            2130903993,
            2130904011,
            2130904014,
            2130904055,
            2130904064,
            2130904065
    };
    /**
     * Three entries; attrIdsUpperQ0 is this table without the middle 2130903190, and
     * attrIdsUpperO1 is its last value alone.
     */
    public static final int[] attrIdsUpperO0 = new int[]{
            2130903168,
            2130903190,
            2130904245
    };
    /**
     * Five ten-digit entries; the pair 2130903372, 2130903373 at indexes 1 and 2 also appears in
     * attrIdsI1.
     */
    public static final int[] attrIdsUpperP0 = new int[]{
            2130903370,
            2130903372,
            2130903373,
            2130903375,
            2130903596
    };
    public static final int[] attrIdsUpperQ0 = new int[]{
            2130903168,
            2130904245
    };
    /**
     * The pair 2130904011, 2130904014 in this order also appears inside attrIdsY, attrIdsUpperD,
     * attrIdsC0, attrIdsUpperJ0, attrIdsUpperN0, attrIdsI1, attrIdsUpperB1 and attrIdsUpperT1.
     */
    public static final int[] attrIdsUpperR0 = new int[]{
            2130904011,
            2130904014
    };
    /**
     * Differs from attrIdsUpperT0 only at index 0, 16843958 here against 16842804 there; indexes 1
     * and 2 hold the same 16844159 and 2130903670 in both.
     */
    public static final int[] attrIdsUpperS0 = new int[]{
            16843958,
            16844159,
            2130903670
    };
    public static final int[] attrIdsUpperT0 = new int[]{
            16842804,
            16844159,
            2130903670
    };
    public static final int[] attrIdsUpperU0 = new int[]{
            2130903229,
            2130903589
    };
    /**
     * Five ten-digit entries from 2130903691 to 2130904190.
     */
    public static final int[] attrIdsUpperV0 = new int[]{
            2130903691,
            2130903693,
            2130903918,
            2130904073,
            2130904190
    };

    /**
     * Six eight-digit entries; 16843230 to 16843232 fill indexes 3 to 5, while attrIdsUpperX0
     * shares 16843230 and 16843231 but continues with 16843233 rather than 16843232.
     */
    public static final int[] attrIdsUpperW0 = new int[]{
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };

    /**
     * 23 entries, thirteen eight-digit at indexes 0 to 12 and ten ten-digit after; the run
     * 16843233 to 16843237 fills indexes 7 to 11, and 2130903053, the value attrIdsS skips, sits
     * at index 13.
     */
    public static final int[] attrIdsUpperX0 = new int[]{
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130903053,
            2130903073,
            2130903075,
            2130903083,
            2130903301,
            2130903538,
            2130903539,
            2130903926,
            2130904018,
            2130904213
    };

    /**
     * Nine entries; the consecutive run 16843052 to 16843057 fills indexes 1 to 6 between one
     * leading eight-digit value and two trailing ten-digit values.
     */
    public static final int[] attrIdsUpperY0 = new int[]{
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130903973,
            2130904066
    };

    /**
     * Six consecutive values, so index i holds 2130903888 + i.
     */
    public static final int[] attrIdsUpperZ0 = new int[]{
            2130903888,
            2130903889,
            2130903890,
            2130903891,
            2130903892,
            2130903893
    };

    /**
     * Six ten-digit entries; 2130903086 at index 0 also appears in attrIdsUpperO and
     * attrIdsUpperR.
     */
    public static final int[] attrIdsA1 = new int[]{
            2130903086,
            2130903389,
            2130903908,
            2130903910,
            2130903951,
            2130904228
    };

    public static final int[] attrIdsB1 = new int[]{
            2130903928,
            2130903931
    };

    /**
     * Six ten-digit entries; 2130903602 at index 2 also appears in attrIdsUpperP.
     */
    public static final int[] attrIdsC1 = new int[]{
            2130903090,
            2130903337,
            2130903602,
            2130903894,
            2130903909,
            2130904024
    };

    /**
     * Two entries; 2130903603 at index 1 also sits at index 5 of attrIdsUpperY1.
     */
    public static final int[] attrIdsD1 = new int[]{
            2130903354,
            2130903603
    };

    /**
     * Three consecutive values, 2130904114 to 2130904116, starting one above the last value of
     * attrIdsK1.
     */
    public static final int[] attrIdsE1 = new int[]{
            2130904114,
            2130904115,
            2130904116
    };

    /**
     * Five entries, three eight-digit; it closes with 2130904011 alone, without the 2130904014
     * that follows that value in the other tables holding it.
     */
    public static final int[] attrIdsF1 = new int[]{
            16843093,
            16843097,
            16843173,
            2130903822,
            2130904011
    };

    /**
     * Fourteen ten-digit entries; it shares 2130903409, 2130903560, 2130903565, 2130903566,
     * 2130903572, 2130903586 and 2130903880 with attrIdsI1.
     */
    public static final int[] attrIdsG1 = new int[]{
            2130903113,
            2130903409,
            2130903559,
            2130903560,
            2130903565,
            2130903566,
            2130903570,
            2130903571,
            2130903572,
            2130903584,
            2130903585,
            2130903586,
            2130903594,
            2130903880
    };

    public static final int[] attrIdsH1 = new int[]{
            2130903513,
            2130903568,
            2130903881,
            2130903936,
            2130903942
    };

    /**
     * 35 entries, four eight-digit at indexes 0 to 3; the consecutive run 2130903572 to 2130903579
     * fills indexes 16 to 23, the pair 2130904011, 2130904014 sits at 28 and 29, and 2130904067 to
     * 2130904070 fill 30 to 33.
     */
    public static final int[] attrIdsI1 = new int[]{
            16842931,
            16842964,
            16842973,
            16843039,
            2130903139,
            2130903372,
            2130903373,
            2130903400,
            2130903409,
            2130903513,
            2130903560,
            2130903562,
            2130903564,
            2130903565,
            2130903566,
            2130903567,
            2130903572,
            2130903573,
            2130903574,
            2130903575,
            2130903576,
            2130903577,
            2130903578,
            2130903579,
            2130903583,
            2130903586,
            2130903587,
            2130903880,
            2130904011,
            2130904014,
            2130904067,
            2130904068,
            2130904069,
            2130904070,
            2130904214
    };

    public static final int[] attrIdsJ1 = new int[]{
            2130904019,
            2130904021
    };

    public static final int[] attrIdsK1 = new int[]{
            2130903226,
            2130904113
    };

    /**
     * Twelve ten-digit entries, opening with consecutive 2130903386 to 2130903388 and closing with
     * consecutive 2130904215 to 2130904217.
     */
    public static final int[] attrIdsL1 = new int[]{
            2130903386,
            2130903387,
            2130903388,
            2130903669,
            2130903870,
            2130903877,
            2130903914,
            2130903922,
            2130903932,
            2130904215,
            2130904216,
            2130904217
    };

    public static final int[] attrIdsM1 = new int[]{2130903189};

    /**
     * Three consecutive values, so index i holds 2130903967 + i.
     */
    public static final int[] attrIdsN1 = new int[]{
            2130903967,
            2130903968,
            2130903969
    };

    public static final int[] attrIdsO1 = new int[]{
            16843126,
            16843465,
            2130903933
    };

    public static final int[] attrIdsP1 = new int[]{2130904052};

    /**
     * Five entries; 2130903641 at index 2 is the value the long run in attrIdsW0 lacks.
     */
    public static final int[] attrIdsQ1 = new int[]{
            16842972,
            16843551,
            2130903641,
            2130903909,
            2130904251
    };

    public static final int[] attrIdsR1 = new int[]{2130903861};

    public static final int[] attrIdsS1 = new int[]{
            2130903885,
            2130904247
    };

    public static final int[] attrIdsT1 = new int[]{2130903689};

    public static final int[] attrIdsU1 = new int[]{
            2130903935,
            2130903941
    };

    /**
     * Twelve entries, three eight-digit at indexes 0 to 2; the consecutive run 2130903456 to
     * 2130903460 fills indexes 3 to 7.
     */
    public static final int[] attrIdsV1 = new int[]{
            16842948,
            16842987,
            16842993,
            2130903456,
            2130903457,
            2130903458,
            2130903459,
            2130903460,
            2130903604,
            2130903992,
            2130904039,
            2130904045
    };

    public static final int[] attrIdsW1 = new int[]{2130903555};

    /**
     * One entry, 2130903132, the value between 2130903131 and 2130903133 that attrIdsY passes
     * over.
     */
    public static final int[] attrIdsX1 = new int[]{2130903132};

    /**
     * Seventeen entries, four eight-digit at indexes 0 to 3 and thirteen ten-digit from 2130903231
     * to 2130904252.
     */
    public static final int[] attrIdsY1 = new int[]{
            16842970,
            16843039,
            16843296,
            16843364,
            2130903231,
            2130903292,
            2130903355,
            2130903510,
            2130903540,
            2130903601,
            2130903979,
            2130903980,
            2130904001,
            2130904002,
            2130904071,
            2130904080,
            2130904252
    };

    public static final int[] attrIdsZ1 = new int[]{
            2130903102,
            2130903293,
            2130904038
    };

    /**
     * Ten entries covering 2130903319 to 2130903329 except 2130903324, which attrIdsUpperJ0 holds;
     * so index i holds 2130903319 + i for i up to 4 and 2130903320 + i from 5 on.
     */
    public static final int[] attrIdsUpperA1 = new int[]{
            2130903319,
            2130903320,
            2130903321,
            2130903322,
            2130903323,
            2130903325,
            2130903326,
            2130903327,
            2130903328,
            2130903329
    };

    /**
     * Eleven entries; indexes 0 to 6 hold the consecutive run 2130903308 to 2130903314, followed
     * by the pairs 2130904011, 2130904014 and 2130904064, 2130904065.
     */
    public static final int[] attrIdsUpperB1 = new int[]{
            2130903308,
            2130903309,
            2130903310,
            2130903311,
            2130903312,
            2130903313,
            2130903314,
            2130904011,
            2130904014,
            2130904064,
            2130904065
    };

    public static final int[] attrIdsUpperC1 = new int[]{
            2130903165,
            2130903282,
            2130903997
    };

    /**
     * 22 entries, five eight-digit at indexes 0 to 4; the consecutive run 2130904172 to 2130904176
     * fills indexes 9 to 13, and 2130904219 to 2130904221 fill 18 to 20.
     */
    public static final int[] attrIdsUpperD1 = new int[]{
            16842766,
            16842788,
            16843078,
            16843486,
            16843487,
            2130903511,
            2130903512,
            2130903592,
            2130903593,
            2130904172,
            2130904173,
            2130904174,
            2130904175,
            2130904176,
            2130904180,
            2130904181,
            2130904182,
            2130904186,
            2130904219,
            2130904220,
            2130904221,
            2130904223
    };

    /**
     * Three consecutive values, 2130904035 to 2130904037.
     */
    public static final int[] attrIdsUpperE1 = new int[]{
            2130904035,
            2130904036,
            2130904037
    };

    /**
     * Eight entries; one eight-digit value at index 0, then seven ten-digit ones including the
     * pair 2130903113, 2130903114 at indexes 4 and 5.
     */
    public static final int[] attrIdsUpperF1 = new int[]{
            16843039,
            2130903074,
            2130903087,
            2130903110,
            2130903113,
            2130903114,
            2130903409,
            2130903871
    };

    /**
     * Five entries, four eight-digit; the last, 2130903965, also appears in attrIdsA and
     * attrIdsUpperV1.
     */
    public static final int[] attrIdsUpperG1 = new int[]{
            16842930,
            16843126,
            16843131,
            16843362,
            2130903965
    };

    /**
     * Nine entries: 2130903349, then the seven values of attrIdsG2 in the same order, then
     * 2130904063, so attrIdsG2's index i corresponds to index i + 1 here.
     */
    public static final int[] attrIdsUpperH1 = new int[]{
            2130903349,
            2130903377,
            2130903378,
            2130903379,
            2130903381,
            2130903382,
            2130903383,
            2130903384,
            2130904063
    };

    /**
     * Two entries; 2130903299 at index 1 also opens attrIdsUpperZ1.
     */
    public static final int[] attrIdsUpperI1 = new int[]{
            16842960,
            2130903299
    };

    /**
     * The same six values, in the same order, as attrIdsI, held in a separate array.
     */
    public static final int[] attrIdsUpperJ1 = new int[]{
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    public static final int[] attrIdsUpperK1 = new int[]{16843161};

    public static final int[] attrIdsUpperL1 = new int[]{2130903356};

    public static final int[] attrIdsUpperM1 = new int[]{
            2130903541,
            2130903882
    };

    /**
     * Fourteen entries, three eight-digit at indexes 0 to 2; the consecutive run 2130904177 to
     * 2130904179 fills indexes 8 to 10.
     */
    public static final int[] attrIdsUpperN1 = new int[]{
            16843044,
            16843045,
            16843074,
            2130904025,
            2130904043,
            2130904081,
            2130904082,
            2130904084,
            2130904177,
            2130904178,
            2130904179,
            2130904218,
            2130904225,
            2130904226
    };

    public static final int[] attrIdsUpperO1 = new int[]{2130904245};

    /**
     * Three eight-digit entries and no ten-digit value.
     */
    public static final int[] attrIdsUpperP1 = new int[]{
            16842754,
            16842994,
            16843087
    };

    /**
     * 26 entries; 2130904085 to 2130904106 are 22 consecutive values at indexes 0 to 21, then come
     * 2130904108, 2130904110, 2130904111 and 2130904112, skipping 2130904107 and 2130904109, so
     * index i equals 2130904085 + i only up to i = 21.
     */
    public static final int[] attrIdsUpperQ1 = new int[]{
            2130904085,
            2130904086,
            2130904087,
            2130904088,
            2130904089,
            2130904090,
            2130904091,
            2130904092,
            2130904093,
            2130904094,
            2130904095,
            2130904096,
            2130904097,
            2130904098,
            2130904099,
            2130904100,
            2130904101,
            2130904102,
            2130904103,
            2130904104,
            2130904105,
            2130904106,
            2130904108,
            2130904110,
            2130904111,
            2130904112
    };

    /**
     * Sixteen entries, twelve eight-digit at indexes 0 to 11; the last four values equal the last
     * four of attrIdsR.
     */
    public static final int[] attrIdsUpperR1 = new int[]{
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130903492,
            2130903501,
            2130904118,
            2130904167
    };

    public static final int[] attrIdsUpperS1 = new int[]{2130904162};

    /**
     * 67 entries, seven eight-digit at indexes 0 to 6 and sixty ten-digit after; the consecutive
     * run 2130903143 to 2130903153 fills indexes 7 to 17.
     */
    public static final int[] attrIdsUpperT1 = new int[]{
            16842766,
            16842906,
            16843039,
            16843071,
            16843088,
            16843095,
            16843098,
            2130903143,
            2130903144,
            2130903145,
            2130903146,
            2130903147,
            2130903148,
            2130903149,
            2130903150,
            2130903151,
            2130903152,
            2130903153,
            2130903330,
            2130903331,
            2130903332,
            2130903333,
            2130903334,
            2130903335,
            2130903414,
            2130903415,
            2130903416,
            2130903417,
            2130903418,
            2130903419,
            2130903424,
            2130903425,
            2130903426,
            2130903427,
            2130903428,
            2130903429,
            2130903430,
            2130903433,
            2130903515,
            2130903516,
            2130903517,
            2130903518,
            2130903523,
            2130903524,
            2130903525,
            2130903526,
            2130903946,
            2130903947,
            2130903948,
            2130903949,
            2130903950,
            2130903959,
            2130903960,
            2130903961,
            2130903970,
            2130903971,
            2130903972,
            2130904011,
            2130904014,
            2130904047,
            2130904048,
            2130904049,
            2130904050,
            2130904051,
            2130904077,
            2130904078,
            2130904079
    };

    /**
     * Three entries: the shared 16842804, then the pair 2130903420 and 2130903421.
     */
    public static final int[] attrIdsUpperU1 = new int[]{
            16842804,
            2130903420,
            2130903421
    };

    /**
     * Thirty entries; indexes 5 to 10 hold 2130903302 to 2130903307, the same run attrIdsA has at
     * indexes 3 to 8, and indexes 22 to 27 hold consecutive 2130904193 to 2130904198.
     */
    public static final int[] attrIdsUpperV1 = new int[]{
            16842927,
            16843072,
            2130903162,
            2130903240,
            2130903241,
            2130903302,
            2130903303,
            2130903304,
            2130903305,
            2130903306,
            2130903307,
            2130903690,
            2130903692,
            2130903872,
            2130903880,
            2130903916,
            2130903917,
            2130903965,
            2130904072,
            2130904074,
            2130904075,
            2130904189,
            2130904193,
            2130904194,
            2130904195,
            2130904196,
            2130904197,
            2130904198,
            2130904200,
            2130904201
    };

    /**
     * Eight entries; seven eight-digit values, and 2130903113 at index 7 is the only ten-digit
     * one.
     */
    public static final int[] attrIdsUpperW1 = new int[]{
            16842804,
            16842904,
            16842965,
            16842998,
            16843071,
            16843072,
            16843087,
            2130903113
    };

    /**
     * Eleven eight-digit entries equal to indexes 1 to 11 of attrIdsO0, so each value here sits
     * one index lower than there.
     */
    public static final int[] attrIdsUpperX1 = new int[]{
            16843552,
            16843553,
            16843554,
            16843555,
            16843556,
            16843557,
            16843558,
            16843559,
            16843560,
            16843770,
            16843840
    };

    /**
     * Eleven entries; 2130903404, attrIdsUpperB0's only value, is at index 4 and 2130903603 at
     * index 5.
     */
    public static final int[] attrIdsUpperY1 = new int[]{
            16842960,
            2130903101,
            2130903295,
            2130903296,
            2130903404,
            2130903603,
            2130903906,
            2130903951,
            2130904046,
            2130904227,
            2130904229
    };

    /**
     * Five entries; 2130903299 at index 0, then the consecutive run 2130903988 to 2130903991.
     */
    public static final int[] attrIdsUpperZ1 = new int[]{
            2130903299,
            2130903988,
            2130903989,
            2130903990,
            2130903991
    };

    /**
     * Five entries opening with 16842752, the smallest eight-digit value in the file.
     */
    public static final int[] attrIdsA2 = new int[]{
            16842752,
            16842970,
            2130903937,
            2130903940,
            2130904169
    };

    /**
     * Three entries; the pair 2130903113, 2130903114 after the eight-digit value also appears in
     * attrIdsC0, attrIdsUpperJ0 and attrIdsUpperF1.
     */
    public static final int[] attrIdsB2 = new int[]{
            16842964,
            2130903113,
            2130903114
    };

    public static final int[] attrIdsC2 = new int[]{16842948};

    /**
     * Three eight-digit entries; 16842994 at index 1 also opens attrIdsG.
     */
    public static final int[] attrIdsD2 = new int[]{
            16842960,
            16842994,
            16842995
    };

    public static final int[] attrIdsE2 = new int[]{
            2130903089,
            2130903423,
            2130903505,
            2130903506
    };

    /**
     * Eleven entries: 2130903170 to 2130903173 at indexes 0 to 3, then 2130903826 to 2130903832 at
     * indexes 4 to 10.
     */
    public static final int[] attrIdsF2 = new int[]{
            2130903170,
            2130903171,
            2130903172,
            2130903173,
            2130903826,
            2130903827,
            2130903828,
            2130903829,
            2130903830,
            2130903831,
            2130903832
    };

    /**
     * Seven entries; the trailing comma after the last value is allowed in a Java array
     * initializer and adds no element, so the length is 7, not 8.
     */
    public static final int[] attrIdsG2 = new int[]{
            2130903377,
            2130903378,
            2130903379,
            2130903381,
            2130903382,
            2130903383,
            2130903384,
    };

    /**
     * 112 consecutive values, so index i holds 2130903710 + i and the last index, 111, holds
     * 2130903821; with attrIdsUpperE0 and the pair 2130903708, 2130903709 in attrIdsUpperF0, the
     * values run unbroken from 2130903694 to 2130903821.
     */
    public static final int[] attrIdsH2 = new int[]{
            2130903710,
            2130903711,
            2130903712,
            2130903713,
            2130903714,
            2130903715,
            2130903716,
            2130903717,
            2130903718,
            2130903719,
            2130903720,
            2130903721,
            2130903722,
            2130903723,
            2130903724,
            2130903725,
            2130903726,
            2130903727,
            2130903728,
            2130903729,
            2130903730,
            2130903731,
            2130903732,
            2130903733,
            2130903734,
            2130903735,
            2130903736,
            2130903737,
            2130903738,
            2130903739,
            2130903740,
            2130903741,
            2130903742,
            2130903743,
            2130903744,
            2130903745,
            2130903746,
            2130903747,
            2130903748,
            2130903749,
            2130903750,
            2130903751,
            2130903752,
            2130903753,
            2130903754,
            2130903755,
            2130903756,
            2130903757,
            2130903758,
            2130903759,
            2130903760,
            2130903761,
            2130903762,
            2130903763,
            2130903764,
            2130903765,
            2130903766,
            2130903767,
            2130903768,
            2130903769,
            2130903770,
            2130903771,
            2130903772,
            2130903773,
            2130903774,
            2130903775,
            2130903776,
            2130903777,
            2130903778,
            2130903779,
            2130903780,
            2130903781,
            2130903782,
            2130903783,
            2130903784,
            2130903785,
            2130903786,
            2130903787,
            2130903788,
            2130903789,
            2130903790,
            2130903791,
            2130903792,
            2130903793,
            2130903794,
            2130903795,
            2130903796,
            2130903797,
            2130903798,
            2130903799,
            2130903800,
            2130903801,
            2130903802,
            2130903803,
            2130903804,
            2130903805,
            2130903806,
            2130903807,
            2130903808,
            2130903809,
            2130903810,
            2130903811,
            2130903812,
            2130903813,
            2130903814,
            2130903815,
            2130903816,
            2130903817,
            2130903818,
            2130903819,
            2130903820,
            2130903821
    };

}
