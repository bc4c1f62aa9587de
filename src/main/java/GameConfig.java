/**
 * 全局配置与工具方法
 */
public final class GameConfig {

    // --- 屏幕尺寸 ---
    public static int levelCount = 8;
    /**
     * Mutable, but every display and world value below is computed once from it when the class is
     * initialised, so assigning a new width later does not change those values; with 176 and
     * 16-pixel tiles the derived column count is 12.
     */
    public static int screenWidth = 176;
    /**
     * Like the width, it is read only at class initialisation by the final height-based values;
     * 208 gives a row count of 14, a row height of 29 and a centre offset of 54.
     */
    public static int screenHeight = 208;

    // --- 显示区域 ---
    public static final int displayWidth = screenWidth;
    /**
     * Copies the screen height at class initialisation, so it stays 208 even if screenHeight is
     * reassigned later.
     */
    public static final int displayHeight = screenHeight;
    /**
     * Half the horizontal gap between screen and display area; the shift by one halves it, and
     * because the display width equals the screen width it is (176 - 176) >> 1 = 0.
     */
    public static final int horizontalOffset = (screenWidth - displayWidth) >> 1;
    /**
     * The whole vertical gap rather than half of it, which places any gap above the display area;
     * with equal heights it is 208 - 208 = 0.
     */
    public static final int verticalOffset = screenHeight - displayHeight;

    // --- 世界参数 ---
    public static final int columnCount = displayWidth / 16 + 1;
    /**
     * Same rule as the columns: 208 / 16 = 13, plus one gives 14 rows.
     */
    public static final int rowCount = displayHeight / 16 + 1;
    /**
     * Shifting left by 8 (multiplying by 256) before dividing by 16 keeps the fraction that plain
     * division would drop; 176 << 8 = 45056 and 45056 / 16 = 2816, i.e. the width times 16.
     */
    public static final int scaledWidth = (displayWidth << 8) / 16;
    /**
     * Same scaling as the width: 208 << 8 = 53248 and 53248 / 16 = 3328.
     */
    public static final int scaledHeight = (displayHeight << 8) / 16;
    /**
     * Pixel width of the whole column grid: 12 * 16 = 192, which is 16 pixels more than the
     * 176-pixel display.
     */
    public static final int tileWidthPx = columnCount * 16;
    /**
     * Pixel height of the row grid: 14 * 16 = 224, again 16 pixels more than the display height.
     */
    public static final int tileHeightPx = rowCount * 16;
    /**
     * Integer division truncates, so 208 / 7 gives 29 and seven such rows cover 203 of the 208
     * pixels.
     */
    public static final int rowHeight = screenHeight / 7;
    /**
     * Half the screen height minus 50: 208 / 2 - 50 = 54.
     */
    public static final int centerYOffset = screenHeight / 2 - 50;

    /**
     * Stays null until setupLevelMask runs; each call then replaces it with a newly built array,
     * so a reference taken earlier keeps the old contents.
     */
    public static int[] levelMask = null;

    // --- 字串表 ---
    public static String[] menuTexts = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", 
            "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", 
            "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f", 
            "\u6e38\u620f\u4ecb\u7ecd : |\u7ea3\u738b\u5373\u4f4d\u540e\uff0c\u4f4d\u5217\u4ed9\u73ed\uff0c\u4f46\u7ea3\u738b\u4e0d\u613f\u53d7\u5929\u6761\u7ea6\u675f\uff0c\u53cd\u51fa\u5929\u5ead\u3002\u5973\u5a32\u5a18\u5a18\u4e0d\u613f\u52a8\u7528\u5200\u5175\u8fde\u7d2f\u82cd\u751f\uff0c\u4e8e\u662f\u6d3e\u51fa\u4e00\u53ea\u5343\u5e74\u72d0\u72f8\u7cbe\u8ff7\u60d1\u7ea3\u738b\uff0c\u6b32\u4f7f\u7ea3\u738b\u4e0d\u884c\u6b63\u9053\uff0c\u65ad\u9001\u5929\u4e0b\uff0c\u4e0d\u60f3\u59b2\u5df1\u63a5\u8fd1\u7ea3\u738b\u540e\u53cd\u4e3a\u7ea3\u738b\u7684\u98ce\u5ea6\u624d\u534e\u6240\u503e\u5012\u3002\u5973\u5a32\u5a18\u5a18\u65e0\u6cd5\uff0c\u53ea\u597d\u7ea0\u96c6\u4e86\u5929\u5175\u5929\u5c06\u8ba8\u4f10\u7ea3\u738b\uff0c\u7ec8\u4e8e\u5728\u4e00\u65e5\u653b\u7834\u4e86\u671d\u6b4c\u57ce\uff0c\u6293\u8d70\u4e86\u7ea3\u738b\uff0c\u59b2\u5df1\u4e3a\u4e86\u6551\u51fa\u7ea3\u738b\uff0c\u4e0d\u987e\u5343\u5e74\u9053\u884c\u6bc1\u4e8e\u4e00\u65e6\uff0c\u4e0e\u5929\u5175\u5929\u5c06\u5f00\u59cb\u4e86\u5f81\u6218\u3002||\u6e38\u620f\u89c4\u5219 : |\u73a9\u5bb6\u63a7\u5236\u59b2\u5df1\u7528\u5200\u548c\u6cd5\u672f\u653b\u51fb\u654c\u4eba\uff0c\u5f53\u5de6\u4e0b\u89d2\u8840\u69fd\u4e3a\u7a7a\u7684\u65f6\u5019\uff0c\u59b2\u5df1\u6b7b\u4ea1\uff0c\u6e38\u620f\u7ed3\u675f\u3002\u53f3\u4e0b\u89d2\u7684\u6597\u6c14\u69fd\u4e0d\u4e3a\u7a7a\u7684\u65f6\u5019\u73a9\u5bb6\u53ef\u4ee5\u6309\u6570\u5b57\u952e1\u4f7f\u7528\u7edd\u6280\uff0c\u4f7f\u7528\u7edd\u6280\u540e\u6597\u6c14\u69fd\u56de\u590d\u4e3a\u7a7a\uff0c\u653b\u51fb\u654c\u4eba\u53ef\u4ee5\u589e\u52a0\u6597\u6c14\u3002\u5feb\u901f\u53cc\u51fb\u67d0\u4e2a\u65b9\u5411\u53ef\u4ee5\u8dd1\u52a8\uff0c\u8dd1\u52a8\u4e2d\u4e5f\u53ef\u6309\u653b\u51fb\u952e\u3002||\u9053\u5177\u8bf4\u660e : |\u4ed9\u4e39 : \u6062\u590d\u90e8\u5206\u4f53\u529b|\u6597\u6c14\u4e38 : \u52a0\u6ee1\u6597\u6c14\u69fd||\u64cd\u4f5c\u65b9\u6cd5 : |\u4e0a / \u6570\u5b57\u952e2 : \u5411\u4e0a\u8d70\u6216\u8dd1|\u4e0b / \u6570\u5b57\u952e8 : \u5411\u4e0b\u8d70\u6216\u8dd1|\u5de6 / \u6570\u5b57\u952e4 : \u5411\u5de6\u8d70\u6216\u8dd1|\u53f3 / \u6570\u5b57\u952e6 : \u5411\u53f3\u8d70\u6216\u8dd1|\u4e2d\u95f4\u952e / \u6570\u5b57\u952e5 : \u653b\u51fb / \u8fde\u51fb|\u6570\u5b57\u952e1 : \u5f53\u6597\u6c14\u69fd\u5185\u6597\u6c14\u4e0d\u4e3a\u7a7a\u65f6\u4f7f\u7528\u7edd\u6280", 
            "\u5f00\u53d1\u5546 : |EXAMPLE \u516c\u53f8|\u7b56\u5212 : \u5f20\u4e09|\u7a0b\u5e8f : \u674e\u56db|\u7f8e\u5de5 : \u8d75\u516d , \u5b59\u4e03|\u6d4b\u8bd5 : \u5468\u516b", 
            "\u793a\u4f8b\u53d1\u884c\u5546\u4ee3\u7406\u53d1\u884c|\u53d1\u884c\u5546\u7f51\u7ad9 : |http://www.publisher.example|\u5ba2\u670d\u7535\u8bdd : |000-00000000|\u5ba2\u670dEMAIL : |support@publisher.example|", 
            "\u58f0\u97f3 : \u5f00", "\u58f0\u97f3 : \u5173", "\u56de\u4e3b\u83dc\u5355", 
            "\u9000\u51fa\u6e38\u620f", "\u7ee7\u7eed\u6311\u6218", "\u8f7d\u5165\u4e2d", 
            "\u5173\u5361", "\u80dc\u8d1f\u6761\u4ef6 : |", 
            "\u7ea3\u738b\u88ab\u59dc\u5b50\u7259\u8bbe\u8ba1\u6349\u4f4f\uff0c\u540c\u65f6\u897f\u6b67\u5927\u519b\u56f4\u653b\u671d\u6b4c\u57ce\u3002\u897f\u6b67\u7684\u5929\u5c06\u4e0e\u6bb7\u671d\u7684\u5996\u5c06\u6495\u6740\u7684\u4e24\u8d25\u4ff1\u4f24\uff0c\u9996\u5148\u8981\u89e3\u9664\u671d\u6b4c\u7684\u56f4\u56f0\uff0c\u624d\u80fd\u53cd\u653b\u897f\u6b67\u6551\u51fa\u7ea3\u738b\u3002|\u4efb\u52a1 : |\u89e3\u9664\u671d\u6b4c\u57ce\u7684\u56f4\u56f0\uff0c\u51fb\u6e83\u6240\u6709\u897f\u6b67\u8054\u519b!|\u5e2e\u52a9\u5c0f\u8d34\u58eb : |\u5feb\u901f\u63092\u6b21\u67d0\u4e00\u65b9\u5411\u952e\u53ef\u4ee5\u8dd1\u52a8\uff0c\u8dd1\u52a8\u4e2d\u6309\u653b\u51fb\u952e\u53ef\u4ee5\u51b2\u523a\u3002", 
            "\u671d\u6b4c\u56f4\u56f0\u89e3\u9664\uff0c\u59b2\u5df1\u5e26\u9886\u5927\u519b\u8fdb\u519b\u897f\u6b67\u3002\u897f\u6b67\u8054\u519b\u5728\u5404\u4e2a\u9669\u8981\u5173\u5361\u5e03\u7f6e\u4e86\u5927\u91cf\u519b\u961f\uff0c\u524d\u65b9\u8981\u9053\u66f4\u662f\u6709\u5929\u5c06\u54ea\u5412\u628a\u5b88\uff0c\u6ce8\u610f\u54ea\u5412\u7684\u6cd5\u5b9d\u6df7\u5929\u51cc\uff0c\u8fd9\u4ef6\u5b9d\u8d1d\u662f\u5996\u602a\u4e4b\u8eab\u59b2\u5df1\u7684\u514b\u661f\u3002|\u4efb\u52a1 : |\u51fb\u8d25\u54ea\u5412|\u5e2e\u52a9\u5c0f\u8d34\u58eb : |\u53f3\u4e0b\u89d2\u7684\u6597\u6c14\u69fd\u4e0d\u4e3a\u7a7a\u7684\u65f6\u5019\u73a9\u5bb6\u53ef\u4ee5\u6309\u6570\u5b57\u952e1\u4f7f\u7528\u7edd\u6280\u3002", 
            "\u91d1\u9e21\u5cad\u6613\u5b88\u96be\u653b\uff0c\u4f46\u662f\u54ea\u5412\u88ab\u51fb\u8d25\u540e\u56de\u5230\u540e\u65b9\u517b\u4f24\uff0c\u7559\u5728\u5c71\u4e0a\u7684\u519b\u961f\u4e0d\u8db3\u4e3a\u60e7\uff0c\u4e00\u53e3\u6c14\u51fb\u6e83\u654c\u519b\u653b\u4e0b\u91d1\u9e21\u5cad\u5427!|\u4efb\u52a1 : |\u6d88\u706d\u5c71\u4e0a\u6240\u6709\u654c\u519b\u3002", 
            "\u524d\u65b9\u662f\u901a\u5f80\u767d\u864e\u6da7\u7684\u8981\u9053\uff0c\u54ea\u5412\u5e26\u9886\u4e00\u53ea\u519b\u961f\u9a7b\u5b88\u5728\u6b64\uff0c\u8fc7\u4e86\u767d\u864e\u6da7\u5c31\u5230\u4e86\u897f\u6b67\uff0c\u7ea3\u738b\u76ee\u524d\u88ab\u5173\u62bc\u5728\u897f\u6b67\u5929\u7262\u4e4b\u4e2d\uff0c\u706b\u901f\u8fdb\u519b\u89e3\u6551\u7ea3\u738b!|\u4efb\u52a1 : |\u51fb\u8d25\u54ea\u5412", 
            "\u767d\u864e\u6da7\u5730\u5f62\u9669\u6076\uff0c\u9a7b\u5b88\u5728\u8fd9\u91cc\u7684\u654c\u4eba\u867d\u7136\u6570\u91cf\u4e0d\u591a\uff0c\u4f46\u90fd\u662f\u897f\u6b67\u7684\u7cbe\u5175\uff0c\u52a1\u5fc5\u8981\u5c0f\u5fc3\u5bf9\u4ed8\u3002\u6d88\u706d\u6240\u6709\u9a7b\u5b88\u5728\u6b64\u7684\u654c\u519b\uff0c\u4ee5\u4fbf\u540e\u7eed\u90e8\u961f\u80fd\u591f\u987a\u5229\u901a\u8fc7\u3002|\u4efb\u52a1 : |\u6d88\u706d\u6240\u6709\u654c\u519b", 
            "\u6bb7\u671d\u5927\u519b\u5373\u5c06\u8fdb\u5165\u897f\u6b67\uff0c\u7136\u800c\u5bc6\u63a2\u5e26\u6765\u6d88\u606f\uff0c\u7ea3\u738b\u6b64\u523b\u5df2\u88ab\u5929\u5c06\u62bc\u9001\u4e0a\u5929\u5ead\u63a5\u53d7\u60e9\u7f5a\uff0c\u51fb\u8d25\u5728\u963b\u6321\u59b2\u5df1\u8fdb\u5165\u5929\u5ead\u7684\u54ea\u5412\uff0c\u53ec\u96c6\u5404\u65b9\u5996\u5c06\u653b\u5165\u5929\u5ead\uff0c\u6551\u51fa\u7ea3\u738b\u3002|\u4efb\u52a1 : |\u51fb\u8d25\u54ea\u5412", 
            "\u59b2\u5df1\u5e26\u9886\u5341\u4e07\u5996\u5c06\u653b\u5165\u5929\u5ead\u4e0e\u5404\u5929\u5c06\u6740\u505a\u4e00\u56e2\uff0c\u59b2\u5df1\u5f97\u77e5\u7ea3\u738b\u88ab\u5173\u62bc\u5728\u5c01\u795e\u53f0\uff0c\u4e8e\u662f\u8131\u79bb\u4e86\u6218\u573a\u72ec\u81ea\u95ef\u5165\u5c01\u795e\u53f0\u3002|\u4efb\u52a1:|\u6d88\u706d\u6240\u6709\u5929\u5175", 
            "\u5c01\u795e\u53f0\u6309\u7167\u8ff7\u4ed9\u9635\u7684\u9635\u6cd5\u5efa\u9020\uff0c\u9635\u773c\u5904\u7531\u7ecf\u8fc7\u83b2\u82b1\u4f53\u91cd\u751f\u7684\u54ea\u5412\u5b88\u62a4\uff0c\u73b0\u5728\u7684\u54ea\u5412\u51e0\u4e4e\u662f\u4e0d\u6b7b\u4e4b\u8eab\uff0c\u6253\u8d25\u54ea\u5412\u5c31\u53ef\u4ee5\u6551\u51fa\u7ea3\u738b!|\u4efb\u52a1 : |\u51fb\u8d25\u54ea\u5412", 
            "\u59b2\u5df1\u8fc7\u5ea6\u4f7f\u7528\u6cd5\u529b\u518d\u4e5f\u65e0\u6cd5\u5e7b\u5316\u6210\u4eba\u5f62\uff0c\u7ea3\u738b\u5fc3\u7070\u610f\u51b7\u4e4b\u4e0b\u653e\u5f03\u4e86\u548c\u5929\u5ead\u7684\u5bf9\u6297\uff0c\u4efb\u7531\u59ec\u53d1\u53d6\u4ee3\u4e86\u4ed6\u7684\u4f4d\u7f6e\u63a8\u7ffb\u4e86\u6bb7\u671d\uff0c\u4ece\u6b64\u5929\u4e0b\u6539\u4e3a\u5468\u671d\uff0c\u4e00\u5207\u53c8\u6062\u590d\u4e86\u539f\u72b6\u3002||\u6e38\u620f\u7ed3\u675f||\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u8bf7\u767b\u9646 : |www.developer.example" };

    /**
     * Stays null until setupActorTypes runs, so reading it earlier gives null.
     */
    public static byte[] actorTypes = null;

    // 正弦表：一周 200 等分，幅值 32767
    public static final short[] sineTable = new short[] { 0, 1029, 2057, 3083, 4106, 5126, 6140, 7148, 8149, 9141,
            10125, 11099, 12062, 13013, 13951, 14876, 15786, 16680, 17557, 18418, 19260, 20083, 20887, 21669, 22431,
            23170, 23886, 24579, 25248, 25891, 26509, 27101, 27666, 28204, 28714, 29196, 29649, 30072, 30466, 30830,
            31164, 31466, 31738, 31978, 32187, 32364, 32509, 32622, 32703, 32751, 32767, 32751, 32703, 32622, 32509,
            32364, 32187, 31978, 31738, 31466, 31164, 30830, 30466, 30072, 29649, 29196, 28714, 28204, 27666, 27101,
            26509, 25891, 25248, 24579, 23886, 23170, 22431, 21669, 20887, 20083, 19260, 18418, 17557, 16680, 15786,
            14876, 13951, 13013, 12062, 11099, 10125, 9141, 8149, 7148, 6140, 5126, 4106, 3083, 2057, 1029, 0,
            -1029, -2057, -3083, -4106, -5126, -6140, -7148, -8149, -9141, -10125, -11099, -12062, -13013, -13951,
            -14876, -15786, -16680, -17557, -18418, -19260, -20083, -20887, -21669, -22431, -23170, -23886, -24579,
            -25248, -25891, -26509, -27101, -27666, -28204, -28714, -29196, -29649, -30072, -30466, -30830, -31164,
            -31466, -31738, -31978, -32187, -32364, -32509, -32622, -32703, -32751, -32767, -32751, -32703, -32622,
            -32509, -32364, -32187, -31978, -31738, -31466, -31164, -30830, -30466, -30072, -29649, -29196, -28714,
            -28204, -27666, -27101, -26509, -25891, -25248, -24579, -23886, -23170, -22431, -21669, -20887, -20083,
            -19260, -18418, -17557, -16680, -15786, -14876, -13951, -13013, -12062, -11099, -10125, -9141, -8149,
            -7148, -6140, -5126, -4106, -3083, -2057, -1029 };
    /**
     * Number of samples in one full period, 200 here; sine uses it as the wrap-around bound.
     */
    public static final int sineTableLength = sineTable.length;
    /**
     * A quarter of the period, 200 / 4 = 50; at this index the table holds its peak of 32767.
     */
    public static final int sineQuarterPeriod = sineTable.length / 4;

    /**
     * Chooses one of four fixed tables by level range: below 3 (negative levels included), 3 to 4,
     * 5 to 6, and 7 or more. The tables differ in length, so readers of levelMask should use its
     * length rather than assume a fixed size. The only values they contain are 0, 65, 66 and 128.
     */
    public static final void setupLevelMask(int level) {
        // The first branch also catches negative level numbers, because the test has no lower
        // bound.
        if (level < 3) {
            levelMask = new int[] { 128, 128, 66, 66, 128, 128, 65, 65, 128, 128, 128, 128, 128, 128, 128, 128, 128,
                    128, 128, 128, 128, 128, 128, 128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        } else if (level < 5) {
            // Chosen for levels 3 and 4, because lower levels were taken by the branch above.
            levelMask = new int[] { 66, 66, 128, 128, 65, 65, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128,
                    0, 128, 128, 128, 128, 128, 128, 0, 0, 0, 128, 0, 0, 0, 128, 0, 0, 0, 128 };
        } else if (level < 7) {
            // Chosen for levels 5 and 6.
            levelMask = new int[] { 66, 66, 65, 65, 65, 65, 128, 128, 128, 128, 128, 128, 65, 65, 128, 128, 128, 128,
                    128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 0, 0, 0, 0, 0, 0, 0, 0, 128,
                    128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128 };
        } else {
            // Chosen for every level of 7 or more, including any level beyond levelCount.
            levelMask = new int[] { 128, 0, 128, 128, 128, 128, 0, 128, 128, 128, 128, 128, 0, 128, 128, 128, 128, 128,
                    128, 128, 128, 128, 128, 128, 128, 128, 65, 128, 128, 128, 128, 128, 0, 128, 128, 128, 128, 128,
                    128, 128 };
        }
    }

    /**
     * The level argument is never read, so every call produces the same 20-entry table; before the
     * first call, actorTypes is null.
     */
    public static final void setupActorTypes(int level) {
        // Builds a fresh array on each call, so changes made to an earlier actorTypes array are
        // dropped.
        actorTypes = new byte[] { 0, 1, 4, 0, 0, 1, 1, 4, 0, 0, 2, 1, 4, 1, 0, 2, 1, 4, 1, 1 };
    }

    // 查表前先将角度偏移四分之一周期，再折回表长范围内
    public static final short sine(int angle) {
        // Adding a quarter period reads the curve 50 steps ahead. sine(0) therefore returns
        // table[50] = 32767, and sine(50) returns table[100] = 0.
        int idx = angle + sineQuarterPeriod;
        // Repeated subtraction brings the index back into the table, one period per pass. The cost
        // grows with the size of angle: an angle of 2000 takes 10 passes. For an angle of 175 the
        // index starts at 225 and one pass leaves 25.
        while (idx >= sineTableLength) {
            // Only indexes that are too large are reduced. An angle of -50 to -1 gives an index
            // from 0 to 49 and needs no change, but an angle below -50 leaves a negative index.
            idx -= sineTableLength;
        }
        // Values range from -32767 to 32767 as a short. In the trace with angle 175, index 25
        // returns 23170.
        return sineTable[idx];
    }
}
