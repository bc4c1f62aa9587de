/*
 * Drives one actor on a grid of 128-unit cells: either one of two enemy kinds that chase, strike
 * and get knocked back, or a pickup that acts when the player touches it. update advances the
 * actor by one tick per call, branching first on state and then on action, and steps frame until
 * the action ends. queueSprite turns the position into screen pixels and reads a six-byte cell
 * record, using stateOffsets to find a pair in spriteIds and that pair to find a record in
 * frameTable. render draws slash, blast and splat overlays straight onto a Graphics. All four read
 * and change the shared player, camera and tile data held statically by MainCanvas.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyUnit {
    public boolean active = false;
    /**
     * Chooses the branch in update, queueSprite and render: 0 and 1 are enemies with different
     * step speeds, strikes and reach, and 2 is a pickup that only tests for contact with the
     * player.
     */
    public byte state;
    /**
     * Positions use units where 256 make 16 pixels. Steps, knock-backs and snapToGrid keep both
     * axes on multiples of 128 whenever an action is not running.
     */
    public int posX;
    public int posY;
    /**
     * Facing codes as update applies them: 0 lowers posY, 2 raises posX, 4 raises posY, 6 lowers
     * posX. Any other value makes the movement switches add nothing and skips every facing branch.
     */
    public byte direction;
    /**
     * Read only by the state 2 branches of update and queueSprite.
     */
    public byte itemKind;
    /**
     * Counts ticks within the current action and starts at 0 each time the action changes.
     * queueSprite also uses it to pick the animation record inside a facing's block.
     */
    public int frame = 0;
    /**
     * Actions as update plays them: 0 idle, 1 one-cell step, 2 strike, 3 knock-back, 4 knock-back
     * followed by removal, and 6 area blast, which only state 1 has. This class never sets 3 or 4
     * itself; update only carries them out.
     */
    public int action = 0;
    public int health = 1024;
    /**
     * update sets bit 0x4 just before each call to MainCanvas.onActorRemoved on the pickup path
     * and on the path where action 4 ends.
     */
    public byte flags;
    public byte spawnTableRow;
    public byte spawnTableEntry;
    /**
     * Counts down once per finished idle or step, and steerToward runs only after it drops below
     * zero. A strike sets it to 10 or 5, and because each idle pass decrements it again, it stays
     * negative until a strike resets it.
     */
    public int cooldown = 0;
    public byte spawnType;
    /**
     * Gives the first spriteIds pair for each state, which update indexes by state plus action.
     * State 0 uses pairs 0 to 4 and state 1 uses pairs from 5, so its action 6 reaches pair 11,
     * the last one. The state 2 branch of queueSprite does not read this table.
     */
    private static final byte[] stateOffsets = { 0, 5 };
    // Six bytes per frame: source x, source y, width, height, anchor x, anchor y
    private static final byte[] frameTable = new byte[624];
    static {
        // Indices not set in this block keep Java's default of 0, so any record field that is
        // skipped below reads as zero.
        frameTable[2] = 35;
        frameTable[3] = 33;
        frameTable[4] = 11;
        frameTable[5] = 25;
        frameTable[7] = 34;
        frameTable[8] = 26;
        frameTable[9] = 30;
        frameTable[10] = 14;
        frameTable[11] = 22;
        frameTable[12] = 1;
        frameTable[13] = 64;
        frameTable[14] = 25;
        frameTable[15] = 32;
        frameTable[16] = 11;
        frameTable[17] = 24;
        frameTable[18] = -3;
        frameTable[19] = 48;
        frameTable[20] = 35;
        frameTable[21] = 33;
        frameTable[22] = 24;
        frameTable[23] = 25;
        frameTable[24] = 35;
        frameTable[26] = 31;
        frameTable[27] = 32;
        frameTable[28] = 11;
        frameTable[29] = 24;
        frameTable[30] = 66;
        frameTable[32] = 32;
        frameTable[33] = 29;
        frameTable[34] = 11;
        frameTable[35] = 21;
        frameTable[36] = 98;
        frameTable[38] = 32;
        frameTable[39] = 34;
        frameTable[40] = 11;
        frameTable[41] = 26;
        frameTable[42] = -126;
        frameTable[44] = 31;
        frameTable[45] = 31;
        frameTable[46] = 11;
        frameTable[47] = 23;
        frameTable[49] = 34;
        frameTable[50] = 26;
        frameTable[51] = 30;
        frameTable[52] = 14;
        frameTable[53] = 22;
        frameTable[54] = 26;
        frameTable[55] = 32;
        frameTable[56] = 26;
        frameTable[57] = 31;
        frameTable[58] = 14;
        frameTable[59] = 23;
        frameTable[60] = 52;
        frameTable[61] = 32;
        frameTable[62] = 26;
        frameTable[63] = 30;
        frameTable[64] = 14;
        frameTable[65] = 22;
        frameTable[66] = 78;
        frameTable[67] = 34;
        frameTable[68] = 25;
        frameTable[69] = 31;
        frameTable[70] = 14;
        frameTable[71] = 23;
        frameTable[72] = 1;
        frameTable[73] = 64;
        frameTable[74] = 25;
        frameTable[75] = 32;
        frameTable[76] = 11;
        frameTable[77] = 24;
        frameTable[78] = 27;
        frameTable[79] = 63;
        frameTable[80] = 25;
        frameTable[81] = 30;
        frameTable[82] = 11;
        frameTable[83] = 22;
        frameTable[84] = 53;
        frameTable[85] = 62;
        frameTable[86] = 25;
        frameTable[87] = 32;
        frameTable[88] = 11;
        frameTable[89] = 24;
        frameTable[90] = 79;
        frameTable[91] = 65;
        frameTable[92] = 25;
        frameTable[93] = 30;
        frameTable[94] = 11;
        frameTable[95] = 22;
        frameTable[96] = 80;
        frameTable[97] = 96;
        frameTable[98] = 31;
        frameTable[99] = 31;
        frameTable[100] = 20;
        frameTable[101] = 23;
        frameTable[102] = 111;
        frameTable[103] = 96;
        frameTable[104] = 32;
        frameTable[105] = 34;
        frameTable[106] = 21;
        frameTable[107] = 26;
        frameTable[108] = -113;
        frameTable[109] = 96;
        frameTable[110] = 32;
        frameTable[111] = 29;
        frameTable[112] = 21;
        frameTable[113] = 21;
        frameTable[114] = -81;
        frameTable[115] = 96;
        frameTable[116] = 31;
        frameTable[117] = 32;
        frameTable[118] = 20;
        frameTable[119] = 24;
        frameTable[120] = -95;
        frameTable[122] = 23;
        frameTable[123] = 34;
        frameTable[124] = 16;
        frameTable[125] = 26;
        frameTable[126] = -72;
        frameTable[128] = 29;
        frameTable[129] = 31;
        frameTable[130] = 9;
        frameTable[131] = 23;
        frameTable[132] = -72;
        frameTable[134] = 29;
        frameTable[135] = 31;
        frameTable[136] = 9;
        frameTable[137] = 23;
        frameTable[138] = 104;
        frameTable[139] = 34;
        frameTable[140] = 28;
        frameTable[141] = 34;
        frameTable[142] = 21;
        frameTable[143] = 26;
        frameTable[144] = -124;
        frameTable[145] = 31;
        frameTable[146] = 29;
        frameTable[147] = 31;
        frameTable[148] = 8;
        frameTable[149] = 23;
        frameTable[150] = -124;
        frameTable[151] = 31;
        frameTable[152] = 29;
        frameTable[153] = 31;
        frameTable[154] = 8;
        frameTable[155] = 23;
        frameTable[156] = -114;
        frameTable[157] = 62;
        frameTable[158] = 29;
        frameTable[159] = 34;
        frameTable[160] = 7;
        frameTable[161] = 26;
        frameTable[162] = -85;
        frameTable[163] = 63;
        frameTable[164] = 26;
        frameTable[165] = 30;
        frameTable[166] = 19;
        frameTable[167] = 22;
        frameTable[168] = -85;
        frameTable[169] = 63;
        frameTable[170] = 26;
        frameTable[171] = 30;
        frameTable[172] = 19;
        frameTable[173] = 22;
        frameTable[174] = 57;
        frameTable[175] = 96;
        frameTable[176] = 23;
        frameTable[177] = 34;
        frameTable[178] = 7;
        frameTable[179] = 26;
        frameTable[180] = -18;
        frameTable[181] = 82;
        frameTable[182] = 29;
        frameTable[183] = 31;
        frameTable[184] = 20;
        frameTable[185] = 23;
        frameTable[186] = -18;
        frameTable[187] = 82;
        frameTable[188] = 29;
        frameTable[189] = 31;
        frameTable[190] = 20;
        frameTable[191] = 23;
        frameTable[192] = -43;
        frameTable[193] = 1;
        frameTable[194] = 28;
        frameTable[195] = 27;
        frameTable[196] = 11;
        frameTable[197] = 19;
        frameTable[198] = -43;
        frameTable[199] = 1;
        frameTable[200] = 28;
        frameTable[201] = 27;
        frameTable[202] = 11;
        frameTable[203] = 19;
        frameTable[204] = -43;
        frameTable[205] = 1;
        frameTable[206] = 28;
        frameTable[207] = 27;
        frameTable[208] = 11;
        frameTable[209] = 19;
        frameTable[210] = -95;
        frameTable[211] = 34;
        frameTable[212] = 37;
        frameTable[213] = 28;
        frameTable[214] = 22;
        frameTable[215] = 20;
        frameTable[216] = -95;
        frameTable[217] = 34;
        frameTable[218] = 37;
        frameTable[219] = 28;
        frameTable[220] = 22;
        frameTable[221] = 20;
        frameTable[222] = -95;
        frameTable[223] = 34;
        frameTable[224] = 37;
        frameTable[225] = 28;
        frameTable[226] = 22;
        frameTable[227] = 20;
        frameTable[228] = 104;
        frameTable[229] = 68;
        frameTable[230] = 37;
        frameTable[231] = 28;
        frameTable[232] = 13;
        frameTable[233] = 20;
        frameTable[234] = 104;
        frameTable[235] = 68;
        frameTable[236] = 37;
        frameTable[237] = 28;
        frameTable[238] = 13;
        frameTable[239] = 20;
        frameTable[240] = 104;
        frameTable[241] = 68;
        frameTable[242] = 37;
        frameTable[243] = 28;
        frameTable[244] = 13;
        frameTable[245] = 20;
        frameTable[246] = -49;
        frameTable[247] = 102;
        frameTable[248] = 28;
        frameTable[249] = 27;
        frameTable[250] = 17;
        frameTable[251] = 19;
        frameTable[252] = -49;
        frameTable[253] = 102;
        frameTable[254] = 28;
        frameTable[255] = 27;
        frameTable[256] = 17;
        frameTable[257] = 19;
        frameTable[258] = -49;
        frameTable[259] = 102;
        frameTable[260] = 28;
        frameTable[261] = 27;
        frameTable[262] = 17;
        frameTable[263] = 19;
        frameTable[264] = -43;
        frameTable[265] = 1;
        frameTable[266] = 28;
        frameTable[267] = 27;
        frameTable[268] = 11;
        frameTable[269] = 19;
        frameTable[270] = -43;
        frameTable[271] = 1;
        frameTable[272] = 28;
        frameTable[273] = 27;
        frameTable[274] = 11;
        frameTable[275] = 19;
        frameTable[276] = -43;
        frameTable[277] = 1;
        frameTable[278] = 28;
        frameTable[279] = 27;
        frameTable[280] = 11;
        frameTable[281] = 19;
        frameTable[282] = -95;
        frameTable[283] = 34;
        frameTable[284] = 37;
        frameTable[285] = 28;
        frameTable[286] = 22;
        frameTable[287] = 20;
        frameTable[288] = -95;
        frameTable[289] = 34;
        frameTable[290] = 37;
        frameTable[291] = 28;
        frameTable[292] = 22;
        frameTable[293] = 20;
        frameTable[294] = -95;
        frameTable[295] = 34;
        frameTable[296] = 37;
        frameTable[297] = 28;
        frameTable[298] = 22;
        frameTable[299] = 20;
        frameTable[300] = 104;
        frameTable[301] = 68;
        frameTable[302] = 37;
        frameTable[303] = 28;
        frameTable[304] = 13;
        frameTable[305] = 20;
        frameTable[306] = 104;
        frameTable[307] = 68;
        frameTable[308] = 37;
        frameTable[309] = 28;
        frameTable[310] = 13;
        frameTable[311] = 20;
        frameTable[312] = 104;
        frameTable[313] = 68;
        frameTable[314] = 37;
        frameTable[315] = 28;
        frameTable[316] = 13;
        frameTable[317] = 20;
        frameTable[318] = -49;
        frameTable[319] = 102;
        frameTable[320] = 28;
        frameTable[321] = 27;
        frameTable[322] = 17;
        frameTable[323] = 19;
        frameTable[324] = -49;
        frameTable[325] = 102;
        frameTable[326] = 28;
        frameTable[327] = 27;
        frameTable[328] = 17;
        frameTable[329] = 19;
        frameTable[330] = -49;
        frameTable[331] = 102;
        frameTable[332] = 28;
        frameTable[333] = 27;
        frameTable[334] = 17;
        frameTable[335] = 19;
        frameTable[336] = 13;
        frameTable[338] = 38;
        frameTable[339] = 35;
        frameTable[340] = 18;
        frameTable[341] = 27;
        frameTable[342] = 51;
        frameTable[344] = 38;
        frameTable[345] = 35;
        frameTable[346] = 18;
        frameTable[347] = 27;
        frameTable[350] = 48;
        frameTable[351] = 35;
        frameTable[352] = 28;
        frameTable[353] = 27;
        frameTable[354] = 48;
        frameTable[356] = 48;
        frameTable[357] = 35;
        frameTable[358] = 28;
        frameTable[359] = 27;
        frameTable[360] = -84;
        frameTable[362] = 48;
        frameTable[363] = 35;
        frameTable[364] = 20;
        frameTable[365] = 27;
        frameTable[366] = -36;
        frameTable[368] = 48;
        frameTable[369] = 35;
        frameTable[370] = 20;
        frameTable[371] = 27;
        frameTable[372] = 96;
        frameTable[374] = 38;
        frameTable[375] = 35;
        frameTable[376] = 20;
        frameTable[377] = 27;
        frameTable[378] = -122;
        frameTable[380] = 38;
        frameTable[381] = 35;
        frameTable[382] = 20;
        frameTable[383] = 27;
        frameTable[384] = -96;
        frameTable[386] = 38;
        frameTable[387] = 54;
        frameTable[388] = 28;
        frameTable[389] = 46;
        frameTable[390] = 124;
        frameTable[392] = 36;
        frameTable[393] = 54;
        frameTable[394] = 14;
        frameTable[395] = 46;
        frameTable[396] = 104;
        frameTable[398] = 20;
        frameTable[399] = 54;
        frameTable[400] = 10;
        frameTable[401] = 46;
        frameTable[402] = 71;
        frameTable[404] = 33;
        frameTable[405] = 54;
        frameTable[406] = 12;
        frameTable[407] = 46;
        frameTable[408] = 49;
        frameTable[410] = 22;
        frameTable[411] = 54;
        frameTable[412] = 16;
        frameTable[413] = 46;
        frameTable[416] = 49;
        frameTable[417] = 54;
        frameTable[418] = 14;
        frameTable[419] = 46;
        frameTable[422] = 38;
        frameTable[423] = 40;
        frameTable[424] = 12;
        frameTable[425] = 32;
        frameTable[426] = 38;
        frameTable[428] = 34;
        frameTable[429] = 39;
        frameTable[430] = 17;
        frameTable[431] = 24;
        frameTable[432] = 72;
        frameTable[434] = 38;
        frameTable[435] = 40;
        frameTable[436] = 26;
        frameTable[437] = 32;
        frameTable[438] = 110;
        frameTable[440] = 34;
        frameTable[441] = 39;
        frameTable[442] = 17;
        frameTable[443] = 24;
        frameTable[444] = -112;
        frameTable[446] = 18;
        frameTable[447] = 54;
        frameTable[448] = 8;
        frameTable[449] = 46;
        frameTable[450] = -94;
        frameTable[452] = 27;
        frameTable[453] = 60;
        frameTable[454] = 11;
        frameTable[455] = 35;
        frameTable[457] = 19;
        frameTable[458] = 38;
        frameTable[459] = 41;
        frameTable[460] = 28;
        frameTable[461] = 33;
        frameTable[462] = 38;
        frameTable[463] = 18;
        frameTable[464] = 37;
        frameTable[465] = 42;
        frameTable[466] = 14;
        frameTable[467] = 34;
        frameTable[468] = 75;
        frameTable[469] = 19;
        frameTable[470] = 39;
        frameTable[471] = 41;
        frameTable[472] = 12;
        frameTable[473] = 33;
        frameTable[474] = 114;
        frameTable[475] = 18;
        frameTable[476] = 35;
        frameTable[477] = 42;
        frameTable[478] = 24;
        frameTable[479] = 34;
        frameTable[480] = -107;
        frameTable[481] = 6;
        frameTable[482] = 17;
        frameTable[483] = 54;
        frameTable[484] = 10;
        frameTable[485] = 46;
        frameTable[486] = -90;
        frameTable[488] = 24;
        frameTable[489] = 60;
        frameTable[490] = 14;
        frameTable[491] = 52;
        frameTable[494] = 38;
        frameTable[495] = 54;
        frameTable[496] = 10;
        frameTable[497] = 46;
        frameTable[498] = 38;
        frameTable[500] = 36;
        frameTable[501] = 54;
        frameTable[502] = 22;
        frameTable[503] = 46;
        frameTable[504] = 74;
        frameTable[506] = 20;
        frameTable[507] = 54;
        frameTable[508] = 10;
        frameTable[509] = 46;
        frameTable[510] = 94;
        frameTable[512] = 33;
        frameTable[513] = 54;
        frameTable[514] = 21;
        frameTable[515] = 46;
        frameTable[516] = 127;
        frameTable[518] = 22;
        frameTable[519] = 54;
        frameTable[520] = 6;
        frameTable[521] = 46;
        frameTable[522] = -107;
        frameTable[524] = 49;
        frameTable[525] = 54;
        frameTable[526] = 35;
        frameTable[527] = 46;
        frameTable[528] = 13;
        frameTable[530] = 38;
        frameTable[531] = 35;
        frameTable[532] = 18;
        frameTable[533] = 27;
        frameTable[534] = 13;
        frameTable[536] = 38;
        frameTable[537] = 35;
        frameTable[538] = 18;
        frameTable[539] = 27;
        frameTable[540] = 13;
        frameTable[542] = 38;
        frameTable[543] = 35;
        frameTable[544] = 18;
        frameTable[545] = 27;
        frameTable[548] = 48;
        frameTable[549] = 35;
        frameTable[550] = 28;
        frameTable[551] = 27;
        frameTable[554] = 48;
        frameTable[555] = 35;
        frameTable[556] = 28;
        frameTable[557] = 27;
        frameTable[560] = 48;
        frameTable[561] = 35;
        frameTable[562] = 28;
        frameTable[563] = 27;
        frameTable[564] = -84;
        frameTable[566] = 48;
        frameTable[567] = 35;
        frameTable[568] = 20;
        frameTable[569] = 27;
        frameTable[570] = -84;
        frameTable[572] = 48;
        frameTable[573] = 35;
        frameTable[574] = 20;
        frameTable[575] = 27;
        frameTable[576] = -84;
        frameTable[578] = 48;
        frameTable[579] = 35;
        frameTable[580] = 20;
        frameTable[581] = 27;
        frameTable[582] = 96;
        frameTable[584] = 38;
        frameTable[585] = 35;
        frameTable[586] = 20;
        frameTable[587] = 27;
        frameTable[588] = 96;
        frameTable[590] = 38;
        frameTable[591] = 35;
        frameTable[592] = 20;
        frameTable[593] = 27;
        frameTable[594] = 96;
        frameTable[596] = 38;
        frameTable[597] = 35;
        frameTable[598] = 20;
        frameTable[599] = 27;
        frameTable[600] = 80;
        frameTable[602] = 34;
        frameTable[603] = 36;
        frameTable[604] = 14;
        frameTable[605] = 28;
        frameTable[608] = 39;
        frameTable[609] = 36;
        frameTable[610] = 28;
        frameTable[611] = 28;
        frameTable[612] = 39;
        frameTable[614] = 41;
        frameTable[615] = 36;
        frameTable[616] = 13;
        frameTable[617] = 28;
        frameTable[618] = 114;
        frameTable[620] = 34;
        frameTable[621] = 36;
        frameTable[622] = 20;
        frameTable[623] = 28;
    }
    /**
     * Pairs of image id and first frameTable record number, one pair per state and action. For
     * example, state 1 action 2 uses pair (2 + 5), which is indices 14 and 15, giving image 43 and
     * record 64, which starts at byte 64 * 6 = 384.
     */
    private static final short[] spriteIds = {
        38, 0, 38, 4, 38, 20, 38, 32, 38, 44, 42, 56, 42, 56, 43, 64, 42, 88, 42, 88, 47, 100, 47, 100
    };

    /**
     * Leaves state, direction, itemKind and flags untouched, so callers must set those themselves.
     */
    public final void reset() {
        this.active = false;
        this.spawnTableRow = -1;
        this.spawnTableEntry = -1;
        this.spawnType = -1;
        this.frame = 0;
        this.cooldown = 0;
        this.posX = 0;
        this.posY = 0;
        this.health = 1024;
        this.action = 0;
    }

    /**
     * Advances the actor by one tick. The action for the current state changes position, frame,
     * cooldown or the player, and then every actor that has strayed too far from the camera is
     * removed. Each tick-based duration below assumes one call per game tick.
     */
    public final void update() {
        switch (this.state) {
        case 0:
            switch (this.action) {
            // Idle for state 0 holds frame at 0, so queueSprite shows the single idle record for
            // the facing.
            case 0:
                this.frame = 0;
                // Worked example: after a strike sets cooldown to 10, ten idle ticks bring it to 0
                // and the eleventh brings it to -1 and calls steerToward. Because each later idle
                // tick decrements it again, steering then runs on every tick.
                if (--this.cooldown < 0) {
                    steerToward();
                }
                // Snapping on every idle tick puts posX and posY on multiples of 128 before a step
                // starts, so a step of four 32-unit moves ends exactly on the next cell.
                snapToGrid();
                break;

            // Step for state 0: 32 units a tick for four ticks, for 128 units, which is one cell
            // or 8 pixels. With a direction outside 0, 2, 4 and 6, the step still runs its four
            // ticks without moving.
            case 1:
                int dx = 0;
                int dy = 0;

                switch (this.direction) {
                case 0:
                    dy -= 32;
                    break;

                case 2:
                    dx += 32;
                    break;

                case 4:
                    dy += 32;
                    break;

                case 6:
                    dx -= 32;
                    break;
                }
                this.frame++;
                this.posX += dx;
                this.posY += dy;
                // frame reaches 4 on the fourth tick. The step then ends, and if the cooldown is
                // already negative, steerToward may start the next step in the same tick with no
                // idle frame between.
                if (this.frame > 3) {
                    snapToGrid();
                    this.action = 0;
                    this.frame = 0;
                    if (--this.cooldown < 0) {
                        steerToward();
                    }
                }
                break;

            // Knock-back pushes the actor 64 units away from its facing on ticks 1 and 2.
            // Direction 6 is pushed toward +X, and so on. Each push checks isPathClear on the side
            // it moves toward, so the total push is 128, 64 or 0 units.
            case 3:
                this.frame++;
                if (this.frame == 1 || this.frame == 2) {
                    if (this.direction == 6) {
                        if (isPathClear(2, 64)) {
                            this.posX += 64;
                        }
                    } else if (this.direction == 2) {
                        if (isPathClear(6, 64)) {
                            this.posX -= 64;
                        }
                    } else if (this.direction == 0) {
                        if (isPathClear(4, 64)) {
                            this.posY += 64;
                        }
                    } else if (this.direction == 4 && isPathClear(0, 64)) {
                        this.posY -= 64;
                    }
                }
                // The knock-back ends on the third tick and leaves cooldown as it was, so an actor
                // whose cooldown is already negative steers again on its next idle tick.
                if (this.frame > 2) {
                    snapToGrid();
                    this.action = 0;
                    this.frame = 0;
                }
                break;

            // Pushes exactly as action 3 does, then holds on frames 3 to 6 while queueSprite shows
            // the image 41 cells. frame reaches 7 on the seventh tick, which sets the 0x4 flag and
            // reports removal.
            case 4:
                this.frame++;
                if (this.frame == 1 || this.frame == 2) {
                    if (this.direction == 6) {
                        if (isPathClear(2, 64)) {
                            this.posX += 64;
                        }
                    } else if (this.direction == 2) {
                        if (isPathClear(6, 64)) {
                            this.posX -= 64;
                        }
                    } else if (this.direction == 0) {
                        if (isPathClear(4, 64)) {
                            this.posY += 64;
                        }
                    } else if (this.direction == 4 && isPathClear(0, 64)) {
                        this.posY -= 64;
                    }
                }
                if (this.frame > 6) {
                    this.flags = (byte)(this.flags | 0x4);
                    MainCanvas.onActorRemoved(this);
                }
                break;

            // Strike for state 0, which is tested only on its first tick. The box reaches 512
            // units, or four cells, ahead of the actor and 128 units to each side. For example,
            // facing 6 at posX 1024 covers x from 512 to 1024 and y from posY - 128 to posY + 128.
            // The downward box reaches to posY + 640.
            case 2:
                this.frame++;
                if (this.frame == 1) {
                    int x1 = 0;
                    int y1 = 0;
                    int x2 = 0;
                    int y2 = 0;
                    if (this.direction == 6) {
                        x1 = this.posX - 512;
                        y1 = this.posY - 128;
                        x2 = this.posX + 0;
                        y2 = this.posY + 128;
                    } else if (this.direction == 2) {
                        x1 = this.posX + 0;
                        y1 = this.posY - 128;
                        x2 = this.posX + 512;
                        y2 = this.posY + 128;
                    } else if (this.direction == 0) {
                        x1 = this.posX - 128;
                        y1 = this.posY - 512;
                        x2 = this.posX + 128;
                        y2 = this.posY + 0;
                    } else if(this.direction == 4) {
                        x1 = this.posX - 128;
                        y1 = this.posY + 0;
                        x2 = this.posX + 128;
                        y2 = this.posY + 512 + 128;
                    }
                    // A player in state 4 is skipped. On a hit the player is snapped and turned to
                    // face back toward this actor, then damaged by 32 times the level and put into
                    // state 3. For example, on level 3 takeDamage receives -96. Vertical strikes
                    // change only direction and leave lastDirection as it was.
                    if (MainCanvas.player.state != 4 && MainCanvas.player.overlaps(x1, y1, x2, y2)) {
                        MainCanvas.player.snapToGrid();
                        if (this.direction == 6) {
                            MainCanvas.player.direction = 2;
                            MainCanvas.player.lastDirection = 2;
                        } else if (this.direction == 2) {
                            MainCanvas.player.direction = 6;
                            MainCanvas.player.lastDirection = 6;
                        } else if (this.direction == 0) {
                            MainCanvas.player.direction = 4;
                        } else if (this.direction == 4) {
                            MainCanvas.player.direction = 0;
                        }
            
                        MainCanvas.player.takeDamage(-(32 * MainCanvas.currentLevel));
                        MainCanvas.player.nextState = 3;
                        MainCanvas.player.setState(3);
                    }
                }
                // The strike lasts three ticks. Cooldown 10 then means eleven idle ticks pass
                // before steering resumes.
                if (this.frame > 2) {
                    this.action = 0;
                    this.frame = 0;
                    this.cooldown = 10;
                }
                break;
            }
            break;
        case 1:
            switch (this.action) {
            // Idle for state 1 takes two ticks per pass, so frame reads 1 after the first tick and
            // 0 after the second, and cooldown drops once every two ticks.
            case 0:
                this.frame++;
                if (this.frame > 1) {
                    snapToGrid();
                    this.action = 0;
                    this.frame = 0;
                    if (--this.cooldown < 0) {
                        steerToward();
                    }
                }
                break;

            // Step for state 1: 64 units a tick for two ticks, which covers the same 128-unit cell
            // twice as fast as state 0.
            case 1:
                int dx = 0;
                int dy = 0;

                switch (this.direction) {
                case 0:
                    dy -= 64;
                    break;

                case 2:
                    dx += 64;
                    break;

                case 4:
                    dy += 64;
                    break;

                case 6:
                    dx -= 64;
                    break;
                }
                this.frame++;
                this.posX += dx;
                this.posY += dy;
                if (this.frame > 1) {
                    snapToGrid();
                    this.action = 0;
                    this.frame = 0;
                    if (--this.cooldown < 0) {
                        steerToward();
                    }
                }
                break;

            // Same push as the state 0 knock-back. At the end the actor goes on to the action 6
            // blast when MainCanvas.randomInt(0, 100) returns a value below 20, and otherwise goes
            // back to idle.
            case 3:
                this.frame++;
                if (this.frame == 1 || this.frame == 2) {
                    if (this.direction == 6) {
                        if (isPathClear(2, 64)) {
                            this.posX += 64;
                        }
                    } else if (this.direction == 2) {
                        if (isPathClear(6, 64)) {
                            this.posX -= 64;
                        }
                    } else if (this.direction == 0) {
                        if (isPathClear(4, 64)) {
                            this.posY += 64;
                        }
                    } else if (this.direction == 4 && isPathClear(0, 64)) {
                        this.posY -= 64;
                    }
                }
                if (this.frame > 2) {
                    snapToGrid();
                    this.action = 0;
                    this.frame = 0;
                    if(MainCanvas.randomInt(0, 100) < 20) {
                        this.action = 6;
                        this.frame = 0;
                    }
                }
                break;

            // Same sequence as the state 0 action 4: pushes on ticks 1 and 2, then the 0x4 flag
            // and removal once frame reaches 7.
            case 4:
                this.frame++;
                if (this.frame == 1 || this.frame == 2) {
                    if (this.direction == 6) {
                        if (isPathClear(2, 64)) {
                            this.posX += 64;
                        }
                    } else if (this.direction == 2) {
                        if (isPathClear(6, 64)) {
                            this.posX -= 64;
                        }
                    } else if (this.direction == 0) {
                        if (isPathClear(4, 64)) {
                            this.posY += 64;
                        }
                    } else if (this.direction == 4 && isPathClear(0, 64)) {
                        this.posY -= 64;
                    }
                }
                if (this.frame > 6) {
                    this.flags = (byte)(this.flags | 0x4);
                    MainCanvas.onActorRemoved(this);
                }
                break;

            // Dash for state 1. dx and dy are the locals declared under case 1. They are in scope
            // here because all cases share one switch block, and they are reset to 0 before use.
            // The actor moves 64 units a tick for six ticks, 384 units or three cells in all, and
            // this movement does not check isPathClear.
            case 2:
                dx = 0;
                dy = 0;

                switch (this.direction) {
                case 0:
                    dy -= 64;
                    break;

                case 2:
                    dx += 64;
                    break;

                case 4:
                    dy += 64;
                    break;

                case 6:
                    dx -= 64;
                    break;
                }
                this.frame++;
                this.posX += dx;
                this.posY += dy;
                // The hit box is tested after moving on ticks 1, 3 and 5. Only player state 4 is
                // excluded, so one dash can hit up to three times, each for a flat 64 regardless
                // of level.
                if(this.frame == 1 || this.frame == 3 || this.frame == 5) {
                    int x1 = 0;
                    int y1 = 0;
                    int x2 = 0;
                    int y2 = 0;
                    if (this.direction == 6) {
                        x1 = this.posX - 512;
                        y1 = this.posY - 128;
                        x2 = this.posX + 0;
                        y2 = this.posY + 128;
                    } else if (this.direction == 2) {
                        x1 = this.posX + 0;
                        y1 = this.posY - 128;
                        x2 = this.posX + 512;
                        y2 = this.posY + 128;
                    } else if (this.direction == 0) {
                        x1 = this.posX - 128;
                        y1 = this.posY - 512;
                        x2 = this.posX + 128;
                        y2 = this.posY + 0;
                    } else if(this.direction == 4) {
                        x1 = this.posX - 128;
                        y1 = this.posY + 0;
                        x2 = this.posX + 128;
                        y2 = this.posY + 512 + 128;
                    }
                    if (MainCanvas.player.state != 4 && MainCanvas.player.overlaps(x1, y1, x2, y2)) {
                        MainCanvas.player.snapToGrid();
                        if (this.direction == 6) {
                            MainCanvas.player.direction = 2;
                            MainCanvas.player.lastDirection = 2;
                        } else if (this.direction == 2) {
                            MainCanvas.player.direction = 6;
                            MainCanvas.player.lastDirection = 6;
                        } else if (this.direction == 0) {
                            MainCanvas.player.direction = 4;
                        } else if (this.direction == 4) {
                            MainCanvas.player.direction = 0;
                        }
            
                        MainCanvas.player.takeDamage(-64);
                        MainCanvas.player.nextState = 3;
                        MainCanvas.player.setState(3);
                    }
                }
                // The dash ends on the sixth tick. Cooldown 5 needs six idle decrements, and at
                // two ticks each that is twelve ticks before steerToward runs again.
                if (this.frame > 5) {
                    snapToGrid();
                    this.action = 0;
                    this.frame = 0;
                    this.cooldown = 5;
                }
                break;
            // Blast for state 1: a square box 1280 units, or 80 pixels, on a side, from posX - 640
            // to posX + 640 and from posY - 576 to posY + 704. It is tested on every tick, frames
            // 1 through 8. Players in state 3 or 4 are skipped, so after one hit puts the player
            // in state 3, the following ticks do not hit again while it stays there.
            case 6:
                this.frame++;
                if(this.frame != 0) {
                    int x1 = 0;
                    int y1 = 0;
                    int x2 = 0;
                    int y2 = 0;
                    x1 = this.posX - 512 - 128;
                    y1 = this.posY - 512 - 64;
                    x2 = this.posX + 512 + 128;
                    y2 = this.posY + 512 + 128 + 64;
                    if (MainCanvas.player.state != 3 && MainCanvas.player.state != 4 && MainCanvas.player.overlaps(x1, y1, x2, y2)) {
                        MainCanvas.player.snapToGrid();
                        if (this.direction == 6) {
                            MainCanvas.player.direction = 2;
                            MainCanvas.player.lastDirection = 2;
                        } else if (this.direction == 2) {
                            MainCanvas.player.direction = 6;
                            MainCanvas.player.lastDirection = 6;
                        } else if (this.direction == 0) {
                            MainCanvas.player.direction = 4;
                        } else if (this.direction == 4) {
                            MainCanvas.player.direction = 0;
                        }
            
                        MainCanvas.player.takeDamage(-64);
                        MainCanvas.player.nextState = 3;
                        MainCanvas.player.setState(3);
                    }
                }
                // frame passes 7 on the eighth tick. The actor is then snapped and goes back to
                // idle with cooldown 5.
                if(this.frame > 7) {
                    snapToGrid();
                    this.action = 0;
                    this.frame = 0;
                    this.cooldown = 5;
                }
                break;

            }
            break;

        case 2:
            // The player box uses the same offsets as intersects builds for this actor, so the two
            // overlap when the positions differ by less than 254 units on X and less than 126 on
            // Y.
            if (intersects(MainCanvas.player.posX - 127, MainCanvas.player.posY + 1,
                    MainCanvas.player.posX + 127, MainCanvas.player.posY + 127)) {
                // Item kind 0 passes a positive 1024 to takeDamage, unlike the negative amounts
                // used by strikes; kind 1 calls gainMagic. Any other kind is still flagged and
                // removed.
                if (this.itemKind == 0) {
                    MainCanvas.player.takeDamage(1024);
                } else if (this.itemKind == 1) {
                    MainCanvas.player.gainMagic(1024);
                }
    
                this.flags = (byte)(this.flags | 0x4);
                MainCanvas.onActorRemoved(this);
            }

            break;
        }

        // The culling bounds allow 768 units, or 48 pixels, beyond the left and top edges. The
        // right and bottom bounds are (count + 3) << 8, because + binds tighter than <<. For
        // example, columnCount 15 gives cameraX + 4608. This test runs after the switch for every
        // state.
        if (this.posX < MainCanvas.cameraX - 768 || this.posX > MainCanvas.cameraX + (GameConfig.columnCount + 3 << 8) ||
                this.posY < MainCanvas.cameraY - 768 || this.posY > MainCanvas.cameraY + (GameConfig.rowCount + 3 << 8)) {
            MainCanvas.onActorRemoved(this);
        }
    }

    /**
     * Queues one sprite for this actor with MainCanvas.addSprite. The image id and cell rectangle
     * come from the tables for states 0 and 1, or from fixed cells for state 2. actorIndex is
     * passed through unchanged.
     */
    public final void queueSprite(int offsetX, int offsetY, short actorIndex) {
        // 256 position units make 16 pixels, so posX 640 lands 40 pixels right of offsetX, and the
        // grid step of 128 units is 8 pixels.
        int screenX = (this.posX * 16 >> 8) + offsetX;
        int screenY = (this.posY * 16 >> 8) + offsetY;

        switch (this.state) {
            case 0:
            {
                // Pair index is (action + base) * 2. For state 0 action 1 this is index 2, which
                // gives image 38 and record 4, so the block starts at byte 24.
                int frameIndex = stateOffsets[this.state];
                int frameStart = (this.action + frameIndex << 1);
                short spriteId = spriteIds[frameStart];
				// The record number becomes a byte offset by multiplying by 6, and frame then
				// moves it forward one record per tick within the facing block.
				frameStart = spriteIds[frameStart + 1] * 6;
                frameStart += this.frame * 6;

				// Blocks for each facing follow in the order right, down, up, left. Idle has one
				// record per facing, the step four and the strike and knock-back three, so the
				// offsets step by 6, 24 and 18. For example, a step facing up on frame 2 reads
				// byte 24 + 12 + 48 = 84.
				switch(this.action) {
					case 0:
						if (this.direction == 0) {
							frameStart += 12;
                        } else if (this.direction == 6) {
                            frameStart += 18;
                        } else if (this.direction == 4) {
                            frameStart += 6;
                        } else if (this.direction == 2) {
                            frameStart += 0;
                        }
                        break;

                    case 1:
                        if (this.direction == 0) {
                            frameStart += 48;
                        } else if (this.direction == 6) {
                            frameStart += 72;
                        } else if (this.direction == 4) {
                            frameStart += 24;
                        } else if (this.direction == 2) {
                            frameStart += 0;
                        }
                        break;

                    case 2:
                        if (this.direction == 0) { // 上
                            frameStart += 36;
                        } else if (this.direction == 6) {
                            frameStart += 54;
                        } else if (this.direction == 4) {
                            frameStart += 18;
                        } else if (this.direction == 2) {
                            frameStart += 0;
                        }
                        break;
                    
                    case 3:
                    case 4:
                        if (this.direction == 0) { // 上
                            frameStart += 36;
                        } else if (this.direction == 6) {
                            frameStart += 54;
                        } else if (this.direction == 4) {
                            frameStart += 18;
                        } else if (this.direction == 2) {
                            frameStart += 0;
                        }
                        break;
				}
				int frameX;
				int frameY;
				int w;
				int h;
				int mx;
				int my;
            	// From frame 3 to 6, the removal action uses fixed 32-pixel-high cells of image 41
            	// instead of frameTable. Frame 3 falls through to the first cell at source x 0. mx
            	// is half of each width, so the cell is centred, and it is raised 24 pixels.
            	if(this.action == 4 && this.frame > 2) {
		            spriteId = 41;
					frameX = 0;
					frameY = 0;
					w = 32;
					h = 32;
					mx = 16;
					if(this.frame - 3 == 1) {
						frameX = 32;
						frameY = 0;
						w = 28;
						h = 32;
						mx = 14;
					} else if(this.frame - 3 == 2) {
						frameX = 60;
						frameY = 0;
						w = 36;
						h = 32;
						mx = 18;
					} else if(this.frame - 3 == 3) {
						frameX = 96;
						frameY = 0;
						w = 34;
						h = 32;
						mx = 17;
					}
					int spriteX = screenX - mx;
					int spriteY = screenY - 8 - 16;
					MainCanvas.addSprite((short)spriteX, (short)spriteY, screenY, (byte)spriteId, (short)frameX, (short)frameY, (byte)w, (byte)h, -1, (byte)1, actorIndex);
				} else {
					// Masking with 0xff reads each byte as 0 to 255, so a stored -126 becomes a
					// source x of 130.
					frameX = frameTable[frameStart] & 0xff;
					frameY = frameTable[frameStart + 1] & 0xff;
					w = frameTable[frameStart + 2] & 0xff;
					h = frameTable[frameStart + 3] & 0xff;
					mx = frameTable[frameStart + 4] & 0xff;
					my = frameTable[frameStart + 5] & 0xff;
					// Subtracting the anchor from the record puts that point of the cell on the
					// actor's screen position.
					int spriteX = screenX - mx;
					int spriteY = screenY - my;
					MainCanvas.addSprite((short)spriteX, (short)spriteY, screenY, (byte)spriteId, (short)frameX, (short)frameY, (byte)w, (byte)h, -1, (byte)1, actorIndex);
				}
                break;
			}

            case 1:
            {
                // State 1 starts at pair 5. Idle and step both use image 42 from record 56 with
                // two records per facing, so the offsets step by 12.
                int frameIndex = stateOffsets[this.state];
                int frameStart = (this.action + frameIndex << 1);
                short spriteId = spriteIds[frameStart];
				frameStart = spriteIds[frameStart + 1] * 6;
                frameStart += this.frame * 6;

				switch(this.action) {
					case 0:
                        if (this.direction == 0) {
                            frameStart += 24;
                        } else if (this.direction == 6) {
                            frameStart += 36;
                        } else if (this.direction == 4) {
                            frameStart += 12;
                        } else if (this.direction == 2) {
                            frameStart += 0;
                        }
                        break;

				    case 1:
                        if (this.direction == 0) {
                            frameStart += 24;
                        } else if (this.direction == 6) {
                            frameStart += 36;
                        } else if (this.direction == 4) {
                            frameStart += 12;
                        } else if (this.direction == 2) {
                            frameStart += 0;
                        }
                        break;

                    // The dash has six records per facing from record 64, and each facing other
                    // than right switches to its own image. For example, facing left on frame 2
                    // reads byte 384 + 12 + 108 = 504 from image 46.
                    case 2:
                        if (this.direction == 0) { // 上
                            spriteId = 45;
                            frameStart += 72;
                        } else if (this.direction == 6) { // 左
                            spriteId = 46;
                            frameStart += 108;
                        } else if (this.direction == 4) { // 下
                            spriteId = 44;
                            frameStart += 36;
                        } else if (this.direction == 2) { // 右
                            frameStart += 0;
                        }
                        break;
                    
                    case 3:
                    case 4:
                        if (this.direction == 0) { // 上
                            frameStart += 36;
                        } else if (this.direction == 6) {
                            frameStart += 54;
                        } else if (this.direction == 4) {
                            frameStart += 18;
                        } else if (this.direction == 2) {
                            frameStart += 0;
                        }
                        break;

                    case 6:
                        System.out.println("current_frame=" + this.frame);
                        // The blast cancels the frame term, so one record per facing is shown on
                        // every tick. Records 100 to 103 sit at bytes 600 to 618, the last record
                        // that fits in the 624-byte table.
                        frameStart -= this.frame * 6;
                        System.out.println("frameBegin=" + frameStart);
						if (this.direction == 0) {
							frameStart += 12;
                        } else if (this.direction == 6) {
                            frameStart += 18;
                        } else if (this.direction == 4) {
                            frameStart += 6;
                        } else if (this.direction == 2) {
                            frameStart += 0;
                        }
                        break;
				}
				int frameX;
				int frameY;
				int w;
				int h;
				int mx;
				int my;
            	if(this.action == 4 && this.frame > 2) {
		            spriteId = 41;
					frameX = 0;
					frameY = 0;
					w = 32;
					h = 32;
					mx = 16;
					if(this.frame - 3 == 1) {
						frameX = 32;
						frameY = 0;
						w = 28;
						h = 32;
						mx = 14;
					} else if(this.frame - 3 == 2) {
						frameX = 60;
						frameY = 0;
						w = 36;
						h = 32;
						mx = 18;
					} else if(this.frame - 3 == 3) {
						frameX = 96;
						frameY = 0;
						w = 34;
						h = 32;
						mx = 17;
					}
					int spriteX = screenX - mx;
					int spriteY = screenY - 8 - 16;
					MainCanvas.addSprite((short)spriteX, (short)spriteY, screenY, (byte)spriteId, (short)frameX, (short)frameY, (byte)w, (byte)h, -1, (byte)1, actorIndex);
				} else {
					frameX = frameTable[frameStart] & 0xff;
					frameY = frameTable[frameStart + 1] & 0xff;
					w = frameTable[frameStart + 2] & 0xff;
					h = frameTable[frameStart + 3] & 0xff;
					mx = frameTable[frameStart + 4] & 0xff;
					my = frameTable[frameStart + 5] & 0xff;
                    // For right-facing idle, step and knock-back cells of state 1, the source x is
                    // moved 255 pixels further along after the table read.
                    if(this.action == 0 || this.action == 1 || this.action == 3 || this.action == 4) {
                        if(this.direction == 2) {
                            frameX += 255;
                        }
                    }
					int spriteX = screenX - mx;
					int spriteY = screenY - my;
					MainCanvas.addSprite((short)spriteX, (short)spriteY, screenY, (byte)spriteId, (short)frameX, (short)frameY, (byte)w, (byte)h, -1, (byte)1, actorIndex);
				}
                break;
			}

            // The pickup uses fixed cells of image 49, centred on the position. Kind 0 is 19 by 16
            // and kind 1 is 16 by 19. Any other kind leaves every value at 0 and queues a
            // zero-size cell at (0, 0).
            case 2:
            {
				int frameX = 0;
				int frameY = 0;
				int w = 0;
				int h = 0;
				int mx = 0;
				int my = 0;
				int spriteX = 0;
				int spriteY = 0;
				if(this.itemKind == 0) {
					frameX = 16;
					frameY = 3;
					w = 19;
					h = 16;
					mx = 9;
					my = 8;
                    spriteX = screenX - mx;
					spriteY = screenY - my;
				} else if(this.itemKind == 1) {
					frameX = 0;
					frameY = 0;
					w = 16;
					h = 19;
					mx = 8;
					my = 9;
                    spriteX = screenX - mx;
					spriteY = screenY - my;
				}
					
                MainCanvas.addSprite((short)spriteX, (short)spriteY, screenY, (byte)49, (short)frameX, (short)frameY, (byte)w, (byte)h, -1, (byte)1, actorIndex);
                break;
            }
        }
    }

    /**
     * Draws effects that the queued sprite does not cover: the state 0 slash, the state 1 blast
     * rings and the knock-back splat. screenX and screenY give the top-left of the actor on
     * screen, and w gives its width, which places the splat at the right edge. The clips set here
     * stay in force for whatever draws next with g.
     */
    public final void render(Graphics g, int screenX, int screenY, int w) {
        if (this.state == 0) {
            if (this.action == 2 && this.frame == 1) {
                if (this.direction == 2) {
                    screenX -= 9;
                    screenY -= 5;
                    // The slash is drawn only on frame 1, the tick on which update tests the
                    // strike. The clip sizes and image offsets select each facing's cell in
                    // images[38]. The clip is not restored afterwards.
                    g.setClip(screenX, screenY, 45, 33);
                    g.drawImage(MainCanvas.images[38], screenX - 6, screenY - 96, Graphics.TOP | Graphics.LEFT);
                } else if (this.direction == 6) {
                    screenX -= 9;
                    screenY -= 5;
                    g.setClip(screenX, screenY, 45, 33);
                    g.drawImage(MainCanvas.images[38], screenX - 206, screenY - 67, Graphics.TOP | Graphics.LEFT);
                } else if (this.direction == 4) {
                    screenX -= 18;
                    screenY -= 2;
                    g.setClip(screenX, screenY, 45, 46);
                    g.drawImage(MainCanvas.images[38], screenX - 241, screenY - 0, Graphics.TOP | Graphics.LEFT);
                } else if (this.direction == 0) {
                    screenY -= 13;
                    g.setClip(screenX, screenY, 43, 36);
                    g.drawImage(MainCanvas.images[38], screenX - 199, screenY - 31, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (this.state == 1) {
            if (this.action == 6) {
                // Cycles the blast image through four cells. Frames 1 to 8 give 1, 2, 3, 0, 1, 2,
                // 3, 0.
                int f = this.frame & 0x3;
                if (this.direction == 2) {
                    renderMuzzle(g, screenX, screenY, f);
                } else if (this.direction == 6) {
                    renderMuzzle(g, screenX + 20, screenY, f);
                } else if (this.direction == 4) {
                    renderMuzzle(g, screenX + 30, screenY, f);
                } else if (this.direction == 0) {
                    renderMuzzle(g, screenX - 2, screenY + 2, f);
                }

            }

        }

        // The splat shows on every knock-back frame, but for action 4 only while frame is below 3.
        // From frame 3 on, queueSprite shows the image 41 cells instead. Facings 6 and 0 place it
        // from the right edge using w.
        if (this.action == 3 || (this.action == 4 && this.frame < 3)) {
            if (this.direction == 2) {
                MainCanvas.drawBloodSplat(g, screenX + 8, screenY + 10, this.frame, 6);
            } else if (this.direction == 6) {
                MainCanvas.drawBloodSplat(g, screenX + w - 8, screenY + 10, this.frame, 2);
            } else if (this.direction == 4) {
                MainCanvas.drawBloodSplat(g, screenX + 8 + 8, screenY + 10, this.frame, 6);
            } else if (this.direction == 0) {
                MainCanvas.drawBloodSplat(g, screenX + w - 8 - 8, screenY + 10, this.frame, 2);
            }
        }
    }

    /**
     * Chooses one of four cells of images[48] by clipping to it and offsetting the image so that
     * cell lands in the clip. Any t outside 0 to 3 draws nothing. The clip is not restored.
     */
    public final void renderMuzzle(Graphics g, int x, int y, int t) {
        if (t == 0) {
            x -= 20;
            y -= 30;
            g.setClip(x, y, 63, 30);
            g.drawImage(MainCanvas.images[48], x - 46, y, Graphics.TOP | Graphics.LEFT);
        } else if (t == 1) {
            x -= 40;
            y -= 18;
            g.setClip(x, y, 46, 30);
            g.drawImage(MainCanvas.images[48], x, y, Graphics.TOP | Graphics.LEFT);
        } else if (t == 2) {
            x -= 30;
            y -= 2;
            g.setClip(x, y, 63, 30);
            g.drawImage(MainCanvas.images[48], x - 109, y - 0, Graphics.TOP | Graphics.LEFT);
        } else if (t == 3) {
            x += 8;
            y -= 10;
            g.setClip(x, y, 46, 30);
            g.drawImage(MainCanvas.images[48], x - 172, y - 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Own box: 127 units either side of posX, and posY + 1 to posY + 127 on Y. The comparisons are
     * strict, so boxes that only touch edges do not count. For example, a box starting at aX1 =
     * posX + 127 fails the first test and returns false.
     */
    public final boolean intersects(int aX1, int aY1, int aX2, int aY2) {
        int minX = this.posX - 127;
        int maxX = this.posX + 127;
        int minY = this.posY + 1;
        int maxY = this.posY + 127;
        return !(aX1 >= maxX || aX2 <= minX || aY1 >= maxY || aY2 <= minY);
    }

    /**
     * Clearing the low seven bits rounds down to a multiple of 128. The arithmetic shift also
     * rounds negatives down, so 300 becomes 256 and -10 becomes -128.
     */
    public final void snapToGrid() {
        this.posX = this.posX >> 7 << 7;
        this.posY = this.posY >> 7 << 7;
    }

    /**
     * Probes the two corners of the edge facing dir, pushed out by offset. The path is clear only
     * when tileAt returns -1 for both probes. Any dir other than 0, 2, 4 or 6 is reported as
     * blocked.
     */
    public final boolean isPathClear(int dir, int offset) {
        // For example, dir 2 with offset 128 at posX 512 probes x = 767 at both posY + 1 and posY
        // + 127, which is one cell past the right edge of the box.
        if (dir == 0) {
            if (MainCanvas.tileAt(this.posX - 127, this.posY + 1 - offset, 128) == -1 &&
                    MainCanvas.tileAt(this.posX + 127, this.posY + 1 - offset, 128) == -1) {
                return true;
            }
        } else if (dir == 4) {
            if (MainCanvas.tileAt(this.posX - 127, this.posY + 127 + offset, 128) == -1 &&
                    MainCanvas.tileAt(this.posX + 127, this.posY + 127 + offset, 128) == -1) {
                return true;
            }
        } else if (dir == 6) {
            if (MainCanvas.tileAt(this.posX - 127 - offset, this.posY + 1, 128) == -1 &&
                    MainCanvas.tileAt(this.posX - 127 - offset, this.posY + 127, 128) == -1) {
                return true;
            }
        } else if (dir == 2 &&
                MainCanvas.tileAt(this.posX + 127 + offset, this.posY + 1, 128) == -1 &&
                MainCanvas.tileAt(this.posX + 127 + offset, this.posY + 127, 128) == -1) {
            return true;
        }

        return false;
    }

    /**
     * Chooses a facing toward the player and starts a step when that side is clear, or a strike
     * when the player is close and nearly in line. The frame resets only when the action actually
     * changes. For example, with the enemy at (0, 0) and the player at (100, 500), dx 100 is less
     * than dy 500, so the enemy faces 2. distSq 260000 is below 640 * 640 and dx is below 128, so
     * the action becomes 2 with facing 2.
     */
    public final void steerToward() {
        int newAction = this.action;
        int dx = this.posX - MainCanvas.player.posX;
        if (dx < 0) {
            dx = -dx;
        }
        int dy = this.posY - MainCanvas.player.posY;
        if (dy < 0) {
            dy = -dy;
        }
        // The squares stay within int range only while each separation is below 46341 units.
        int distSq = dx * dx + dy * dy;
        if (this.state == 0) {
            // A reach of 1536 units is twelve cells, or 96 pixels. Outside it the actor stays in
            // its current action and keeps its facing.
            if (distSq < 1536 * 1536) {
                // The axis with the smaller gap is closed first, so the actor lines up with the
                // player on that axis. When dx equals dy, the vertical branch is used. When the
                // positions are equal, no facing is chosen.
                if (dx < dy) {
                    if (this.posX > MainCanvas.player.posX) {
                        this.direction = 6;
                        // A blocked side still turns the actor but leaves the action unchanged, so
                        // it stays idle facing the wall.
                        if (isPathClear(6, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posX < MainCanvas.player.posX) {
                        this.direction = 2;
                        if (isPathClear(2, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posY > MainCanvas.player.posY) {
                        this.direction = 0;
                        if (isPathClear(0, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posY < MainCanvas.player.posY) {
                        this.direction = 4;
                        if (isPathClear(4, 128)) {
                            newAction = 1;
                        }
                    }
                } else {
                    if (this.posY > MainCanvas.player.posY) {
                        this.direction = 0;
                        if (isPathClear(0, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posY < MainCanvas.player.posY) {
                        this.direction = 4;
                        if (isPathClear(4, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posX > MainCanvas.player.posX) {
                        this.direction = 6;
                        if (isPathClear(6, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posX < MainCanvas.player.posX) {
                        this.direction = 2;
                        if (isPathClear(2, 128)) {
                            newAction = 1;
                        }
                    }
                }

                // A strike needs the player within 640 units, five cells, and within one cell on
                // either axis. This overrides any step chosen above.
                if (distSq < 640 * 640 && (dx < 128 || dy < 128)) {
                    newAction = 2;
                }
            }

        } else if (this.state == 1) {
            // State 1 chases from further away, up to 1792 units or fourteen cells, and otherwise
            // uses the same choice of axis and strike rule as state 0.
            if (distSq < 1792 * 1792) {
                if (dx < dy) {
                    if (this.posX > MainCanvas.player.posX) {
                        this.direction = 6;
                        if (isPathClear(6, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posX < MainCanvas.player.posX) {
                        this.direction = 2;
                        if (isPathClear(2, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posY > MainCanvas.player.posY) {
                        this.direction = 0;
                        if (isPathClear(0, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posY < MainCanvas.player.posY) {
                        this.direction = 4;
                        if (isPathClear(4, 128)) {
                            newAction = 1;
                        }
                    }
                } else {
                    if (this.posY > MainCanvas.player.posY) {
                        this.direction = 0;
                        if (isPathClear(0, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posY < MainCanvas.player.posY) {
                        this.direction = 4;
                        if (isPathClear(4, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posX > MainCanvas.player.posX) {
                        this.direction = 6;
                        if (isPathClear(6, 128)) {
                            newAction = 1;
                        }
                    } else if (this.posX < MainCanvas.player.posX) {
                        this.direction = 2;
                        if (isPathClear(2, 128)) {
                            newAction = 1;
                        }
                    }
                }

                if (distSq < 640 * 640 && (dx < 128 || dy < 128)) {
                    newAction = 2;
                }
            }

        }
        // Callers pass in an action already set to 0, so a new step or strike always restarts at
        // frame 0, while staying idle keeps the current frame.
        if (newAction != this.action) {
            this.action = newAction;
            this.frame = 0;
        }
    }
}
