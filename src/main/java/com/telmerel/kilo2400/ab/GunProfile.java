/*
 * Holds one profile as public numeric fields and arrays, converts it to and from a positional JSON
 * array for storage, and builds the text commands sent to the device. InitGunProfile must run
 * first: it allocates DC, dsf, vl and mv_temp and sets their defaults, and JSONToProfile writes
 * into those arrays rather than creating them. GenerateCommandStrings fills cmd1 to cmd9 from the
 * current fields. cmd5 to cmd8 carry a checksum from AppendCheckSum, and the others end in a plain
 * carriage return.
 */
package com.telmerel.kilo2400.ab;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

class GunProfile
{
    public String cmd1;
    public String cmd2;
    public String cmd3;
    public String cmd4;
    public String cmd5;
    public String cmd6;
    public String cmd7;
    public String cmd8;
    public String cmd9;

    public double bd;
    public double bl;
    public double bw;
    public double bt;
    public double [] vl;
    public double [] dsf;
    public int sd;
    public int dc;
    public double bc;
    public double mv;
    public int sUnits;
    public String pro;
    public double [][] DC;
    public double zr;
    public double shi;
    /**
     * 1 marks a stored slot as taken; 0, the constructor's value, marks it empty for
     * saveProfiletoDB.
     */
    public int valid;
    public int checked;

    /**
     * InitGunProfile does not set zo or zh, so a new profile stores and sends 0.0 for both until
     * they are assigned.
     */
    public double zo;
    public double zh;

    public double [][] mv_temp;

    /**
     * DC has DCPTS rows of two columns, mv_temp two rows of MVTEMPS, and dsf and vl hold DSFS
     * entries each; every loop here is bounded by these.
     */
    public static int DCPTS = 32;
    public static int DSFS = 6;
    public static int MVTEMPS = 6;

    /**
     * Leaves every array null, so InitGunProfile has to run before JSONToProfile or
     * GenerateCommandStrings.
     */
    GunProfile() {
        valid = 0;
        checked = 0;
    }

    public void InitGunProfile()
    {
        DC = new double[DCPTS][2];
        dsf = new double[DSFS];
        vl = new double[DSFS];
        mv_temp = new double[2][MVTEMPS];

        bd = 0.308;
        bl = 1.24;
        bw = 175.0;
        bt = 11.25;
        sd = 1;
        dc = 0;
        bc = 0.475;
        mv = 2600.0;
        zr = 109;
        shi = 1.75;

        for(int i = 0; i <DSFS; i++){
            dsf[i] = 1.0;
            vl[i] = 0.0;
        }
        for(int i = 0; i < DCPTS; i++){
            // Both columns rise by 0.001 per row: row 0 holds 0.001 and row 31 holds 0.032.
            DC[i][0] = (i+1)/1000.0;
            DC[i][1] = (i+1)/1000.0;
        }
        mv_temp[0][0] = 0.000;
        mv_temp[0][1] = 0.000;
        mv_temp[0][2] = 0.000;
        mv_temp[0][3] = 0.000;
        mv_temp[0][4] = 0.000;
        mv_temp[0][5] = 0.000;
        mv_temp[1][0] = 0.000;
        mv_temp[1][1] = 0.000;
        mv_temp[1][2] = 0.000;
        mv_temp[1][3] = 0.000;
        mv_temp[1][4] = 0.000;
        mv_temp[1][5] = 0.000;

        sUnits = Global.MILS;
        pro =  String.format("CurProfile");


    }

    /**
     * Positions are fixed: 0 to 13 hold the scalars, 14 to 77 the 64 DC values row by row, 78 to
     * 83 dsf, 84 to 89 vl, 90 to 101 mv_temp row 0 then row 1, 102 sUnits and 103 pro, for 104
     * entries in all. JSONToProfile reads the same positions, so both methods must change
     * together. On a JSONException, such as from a NaN or infinite double, the empty string is
     * returned.
     */
    public String ProfileToJson(){
        String tmp = "";
        JSONArray gun = new JSONArray();
        try {
            gun.put(0, valid);
            gun.put(1, checked);
            gun.put(2, bd);
            gun.put(3, bl);
            gun.put(4, bw);
            gun.put(5, bt);
            gun.put(6, sd);
            gun.put(7, dc);
            gun.put(8, bc);
            gun.put(9, mv);
            gun.put(10, zr);
            gun.put(11, shi);
            gun.put(12, zo);
            gun.put(13, zh);

            int idx = 14;
            for (int di = 0; di < DCPTS; di++) {
                for (int dx = 0; dx < 2; dx++) {
                    gun.put(idx, DC[di][dx]);
                    idx++;
                }
            }

            for (int di = 0; di < DSFS; di++) {
                gun.put(idx, dsf[di]);
                idx++;
            }

            for (int di = 0; di < DSFS; di++) {
                gun.put(idx, vl[di]);
                idx++;
            }

            for (int di = 0; di < 2; di++) {
                for (int dx = 0; dx < MVTEMPS; dx++) {
                    gun.put(idx, mv_temp[di][dx]);
                    idx++;
                }
            }

            gun.put(idx, sUnits);
            idx++;
            gun.put(idx, pro);
            tmp = gun.toString();
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * Fields are filled in order. If parsing fails partway, the fields already read keep their new
     * values and the rest keep their old ones, because the exception is only printed. A null, the
     * value of a slot never written, reads as an empty slot: neither valid nor checked.
     */
    public void JSONToProfile(String json){
        // Only valid and checked are reset; every other field, pro included, keeps its previous
        // value.
        if (json == null) {
            valid = 0;
            checked = 0;
            return;
        }
        try {
            // A short array stops at the first missing position; for example, 50 entries update DC
            // rows 0 to 17 and leave the later fields unchanged.
            JSONArray gun = new JSONArray(json);
            valid =  gun.getInt(0);
            checked = gun.getInt(1);
            bd = gun.getDouble(2);
            bl = gun.getDouble(3);

            bw = gun.getDouble(4);

            bt = gun.getDouble(5);

            sd = gun.getInt(6);
            dc = gun.getInt(7);

            bc = gun.getDouble(8);


            mv = gun.getDouble(9);

            zr = gun.getDouble(10);

            shi = gun.getDouble(11);

            zo = gun.getDouble(12);
            zh = gun.getDouble(13);

            int idx = 14;
            for(int i=0; i< DCPTS; i++) {
                for (int dx = 0; dx < 2; dx++) {
                    DC[i][dx] = gun.getDouble(idx);
                    idx++;
                }
            }

            for(int i=0; i< DSFS; i++) {
                dsf[i] = gun.getDouble(idx);
                idx++;
            }

            for(int i=0; i< DSFS; i++) {
                vl[i] = gun.getDouble(idx);
                idx++;
            }

            for (int di = 0; di < 2; di++) {
                for (int dx = 0; dx < MVTEMPS; dx++) {
                    mv_temp[di][dx] = gun.getDouble(idx);
                    idx++;
                }
            }

            sUnits = gun.getInt(idx);
            idx++;
            pro = gun.getString(idx);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * XORs every character code of cmd, then XORs the result with 0xa6, and appends a space, the
     * result as upper-case hex padded to two digits, and a carriage return. For "AB": 0x41 ^ 0x42
     * = 0x03, and 0x03 ^ 0xa6 = 0xA5, giving "AB A5" plus the carriage return. A character above
     * 0xFF can give more than two digits.
     */
    public static String AppendCheckSum(String cmd){
        String tmp;
        int i;
        int cs = 0;
        for(i=0; i < cmd.length(); i++){
            cs ^= cmd.charAt(i);
        }
        cs ^= 0xa6;
        tmp = String.format("%s %02X\r", cmd, cs);
        return tmp;
    }

    /**
     * Reads every array, so it must follow InitGunProfile or JSONToProfile. cmd3 pads ammoTableID
     * to two digits, so 3 gives :AU,03 while 123 stays :AU,123.
     */
    void GenerateCommandStrings(int ammoTableID){
        cmd1 = String.format(":A-\r");
        cmd2 = String.format(":AG,01\r");
        cmd3 = String.format(":AU,%02d\r",ammoTableID);
        cmd4 = String.format(":AN,%s\r",pro);
        String dc_str;
        String bc_str;

        // A dc of 0 or 1 sends bc with that model number. A dc from 2 to 9 sends 1.000 and the
        // number itself. Any other dc, including negatives, is sent as 00010 with 1.000. Numbers
        // go out with a decimal point whatever the phone's locale, since the device reads them so.
        if(dc == 0) {
            // dc_str carries bc or 1.000 and bc_str the five-digit number; the defaults dc 0 and
            // bc 0.475 give 0.475 and 00000.
            dc_str = String.format(Locale.US, "%1.3f", bc);
            bc_str = "00000";
        }
        else if (dc == 1){
            dc_str = String.format(Locale.US, "%1.3f", bc);
            bc_str = "00001";
        }
        else if (dc >= 2 && dc <= 9) {
            dc_str = String.format(Locale.US, "%1.3f", 1.0);

            bc_str = String.format("%05d",dc);
        }
        else{
            dc_str = String.format(Locale.US, "%3.3f", 1.0);
            bc_str = "00010";
        }

        // Only the bt field changes form. At zero or below it is signed, one decimal, width 5, so
        // -1.5 gives " -1.5"; above zero it has two decimals, so the default 11.25 stays 11.25.
        // Whole-number fields are rounded and zero-padded, so bw 175.0 gives 00175. sUnits repeats
        // six times, and zh then zo close the line, with 0.0 giving +00.0.
        if(bt <= 0.0) {
            cmd5 = String.format(Locale.US, ":AP %s %s %05.0f %1.3f %1.3f %05.0f %05.0f %1.3f %+5.1f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %05d %05d %05d %05d %05d %05d %+05.1f %+05.1f",
                    dc_str, bc_str, bw, bd, bl, mv, zr, shi, bt, vl[0], dsf[0],
                    vl[1], dsf[1],
                    vl[2], dsf[2],
                    vl[3], dsf[3],
                    vl[4], dsf[4],
                    vl[5], dsf[5], sUnits, sUnits, sUnits, sUnits, sUnits, sUnits, zh, zo);
        }
        else{
            cmd5 = String.format(Locale.US, ":AP %s %s %05.0f %1.3f %1.3f %05.0f %05.0f %1.3f %5.2f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %1.3f %05d %05d %05d %05d %05d %05d %+05.1f %+05.1f",
                    dc_str, bc_str, bw, bd, bl, mv, zr, shi, bt, vl[0], dsf[0],
                    vl[1], dsf[1],
                    vl[2], dsf[2],
                    vl[3], dsf[3],
                    vl[4], dsf[4],
                    vl[5], dsf[5], sUnits, sUnits, sUnits, sUnits, sUnits, sUnits, zh, zo);
        }
        // The checksum covers the text built so far; AppendCheckSum adds the carriage return after
        // the hex digits.
        cmd5 = AppendCheckSum(cmd5);
        // cmd6 sends column 1 of all 32 DC rows and cmd7 sends column 0, each to three decimals,
        // so the default row 0 prints 0.001.
        cmd6 = String.format(Locale.US, ":AC %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f",
                DC[0][1],DC[1][1],DC[2][1],DC[3][1],DC[4][1],DC[5][1],DC[6][1],DC[7][1],DC[8][1],
                DC[9][1],DC[10][1],DC[11][1],DC[12][1],DC[13][1],DC[14][1],DC[15][1],DC[16][1],DC[17][1],
                DC[18][1], DC[19][1], DC[20][1], DC[21][1],DC[22][1],DC[23][1],DC[24][1], DC[25][1],DC[26][1],
                DC[27][1], DC[28][1], DC[29][1], DC[30][1],DC[31][1]);
        cmd6 = AppendCheckSum(cmd6);
        cmd7 = String.format(Locale.US, ":AM %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f %3.3f",
                DC[0][0],DC[1][0],DC[2][0],DC[3][0],DC[4][0],DC[5][0],DC[6][0],DC[7][0],DC[8][0],
                DC[9][0],DC[10][0],DC[11][0],DC[12][0],DC[13][0],DC[14][0],DC[15][0],DC[16][0],DC[17][0],
                DC[18][0], DC[19][0], DC[20][0], DC[21][0],DC[22][0],DC[23][0],DC[24][0], DC[25][0],DC[26][0],
                DC[27][0], DC[28][0], DC[29][0], DC[30][0],DC[31][0]);
        cmd7 = AppendCheckSum(cmd7);

        // Sends mv_temp row 0 then row 1, each rounded to a whole number and zero-padded to five,
        // so 12.6 gives 00013.
        cmd8 = String.format(Locale.US, ":AV %05.0f %05.0f %05.0f %05.0f %05.0f %05.0f %05.0f %05.0f %05.0f %05.0f %05.0f %05.0f",
                mv_temp[0][0], mv_temp[0][1], mv_temp[0][2], mv_temp[0][3],mv_temp[0][4], mv_temp[0][5],
                mv_temp[1][0], mv_temp[1][1], mv_temp[1][2], mv_temp[1][3],mv_temp[1][4], mv_temp[1][5]);

        cmd8 = AppendCheckSum(cmd8);

        // Like cmd1 to cmd4, cmd9 ends in a bare carriage return with no checksum.
        cmd9 = String.format(":AS\r");
    }

}
