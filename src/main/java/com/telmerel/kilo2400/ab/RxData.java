/*
 * Decodes comma-separated messages from the device into static fields that other screens read. The
 * first token picks the command, and the rest are read in the fixed order listed in the block
 * comment after the class. A malformed number ends parsing of that message at that field and keeps
 * the fields already assigned. Too few tokens make nextToken throw NoSuchElementException, which
 * is not caught here and passes to the caller; an empty message does the same at the command
 * token.
 */
package com.telmerel.kilo2400.ab;

import java.util.StringTokenizer;

public class RxData
    {
    /**
     * Wind speeds: a gun settings message sets both ws1 and ws2 to one value, while a computed
     * shot message sets them separately.
     */
    public	static 	double 		ws1;
    public	static 	double 		ws2;
    public	static 	double 		wd;

    public	static 	double 		temp;
    public	static 	double 		pres;
    public	static 	double 		hum;
    public	static 	double 		lat;
    public	static 	double 		incl;
    public	static 	double 		az;

    public	static 	double 		mv;
    public	static 	double 		bl;
    public	static 	double 		zr;

    public	static 	double 		rng;
    public	static 	double 		el;
    public	static 	double 		wd1;
    public	static 	double 		wd2;
    public	static 	double 		rt;
    public	static 	double 		bc;
    public	static 	double 		bh;
    public	static 	double 		bw;
    public	static 	double 		bd;
    public	static 	double 		energy;
    public	static 	double 		velocity;

    /**
     * Shows "---" until the first :A3 message names a gun.
     */
    public	static String       curGunName = "---";
    public	static int 		    curProfileNum;
    public	static int 		    curHoldSetting;

    public	static String       lastReceivedString;
    /**
     * Set by :AS and :AK and cleared by :NA.
     */
    public	static boolean      kilo_ack_received = false;

    static public void parseRxData(String message)
        {
        System.out.println("RX: " + message);
        // StringTokenizer skips empty fields, so with ":A1,2700,,168" the weight field receives
        // 168 and every later field shifts left.
        StringTokenizer 		st = new StringTokenizer(message, ",");
        String cmd = st.nextToken();

        // An environmental value is applied only when its Preferences override flag is 0, so
        // values the user entered are kept. The token is still read either way, which keeps the
        // later fields in place. Wind speed and direction are always applied.
        if (cmd.equals(":GS") || cmd.equals(":GO"))     // Ref gun settings or gun settings override.
            {
            try
                {
                String Temp = st.nextToken();
                if (Preferences.overrideTemp == 0) temp = Double.parseDouble(Temp);

                String Pres = st.nextToken();
                if (Preferences.overridePres == 0) pres = Double.parseDouble(Pres);

                String Hum  = st.nextToken();
                if (Preferences.overrideHum == 0) hum   = Double.parseDouble(Hum);

                String Inc  = st.nextToken();
                if (Preferences.overrideInc == 0) incl = Double.parseDouble(Inc);

                String Az   = st.nextToken();
                if (Preferences.overrideAz == 0) az     = Double.parseDouble(Az);

                String ws  = st.nextToken();
                    ws1 = ws2 = Double.parseDouble(ws);

                String wd_str  = st.nextToken();
                wd = Double.parseDouble(wd_str);
                }
            catch (NumberFormatException nfe) { }
            }

        // Any result other than FAIL leaves Global.sync_failed as it was, and the ack flag is set
        // in every case.
        if (cmd.equals(":AS"))     // ACK from sync gun activity.
            {
            try
                {
                String result = st.nextToken();
                if (result.equals("FAIL")) Global.sync_failed = true;
                kilo_ack_received = true;
                }
            catch (NumberFormatException nfe) { }
            }

        if (cmd.equals(":A1"))     // Rx Bullet info #1
            {
            try
                {
                String Mv = st.nextToken();
                mv = Double.parseDouble(Mv);

                String Bc = st.nextToken();
                bc = Double.parseDouble(Bc);

                String Bw = st.nextToken();
                bw = Double.parseDouble(Bw);

                String Bd = st.nextToken();
                bd = Double.parseDouble(Bd);
                }
            catch (NumberFormatException nfe) { }
            }

        if (cmd.equals(":A2"))     // Rx Bullet info #2
            {
            try
                {

                String Bl   = st.nextToken();
                bl = Double.parseDouble(Bl);

                String Zr   = st.nextToken();
                zr = Double.parseDouble(Zr);

                String Bh   = st.nextToken();
                bh = Double.parseDouble(Bh);

                String Rt   = st.nextToken();
                rt = Double.parseDouble(Rt);
                }
            catch (NumberFormatException nfe) { }
            }

        // Unlike :GS, this message writes temperature, pressure and humidity regardless of the
        // override flags.
        if (cmd.equals(":A3"))     // Rx Bullet info #3
            {
            try
                {

                String Temp = st.nextToken();
                temp =  Double.parseDouble(Temp);

                String Pres = st.nextToken();
                pres =  Double.parseDouble(Pres);

                String Hum  = st.nextToken();
                hum  =  Double.parseDouble(Hum);

                String Lat  = st.nextToken();
                lat  =  Double.parseDouble(Lat);

                // A non-integer profile number stops parsing here, so the gun name keeps its
                // previous value.
                String ProfNum = st.nextToken();
                curProfileNum = Integer.parseInt(ProfNum);

                String GunName = st.nextToken();
                curGunName = GunName;
                }
            catch (NumberFormatException nfe) { }
            }

        // The heartbeat counter is reset only when every field of this message parses.
        if (cmd.equals(":AB"))     // Rx computed shot parameters.
            {
            try
                {

                String hold = st.nextToken();
                curHoldSetting = Integer.parseInt(hold);

                String E = st.nextToken();
                el = Double.parseDouble(E);

                String wd1_str = st.nextToken();
                wd1 = Double.parseDouble(wd1_str);

                String wd2_str = st.nextToken();
                wd2 = Double.parseDouble(wd2_str);

                String rng_str = st.nextToken();
                rng = Double.parseDouble(rng_str);

                String ws1_str = st.nextToken();
                ws1 = Double.parseDouble(ws1_str);

                String ws2_str = st.nextToken();
                ws2 = Double.parseDouble(ws2_str);

                String wd_str = st.nextToken();
                // The received direction is divided by 30, so 90 is stored as 3.0.
                wd = Double.parseDouble(wd_str) / 30;

                String energy_str = st.nextToken();
                energy = Double.parseDouble(energy_str);

                String velocity_str = st.nextToken();
                velocity = Double.parseDouble(velocity_str);

                Global.resetHeartBeatCounter();
                }
            catch (NumberFormatException nfe) { }
            }


        if (cmd.equals(":AE"))
            {
            }

        if (cmd.equals(":AX"))
            {
            }

        if (cmd.equals(":AK"))     // ACK from Kilo.
            {
            kilo_ack_received = true;
            }

		// :PA and :RA set and clear Global.app_paused.
		if (cmd.equals(":PA"))     // Pause app.
			{
			Global.app_paused = true;
			}

		if (cmd.equals(":RA"))     // Resume app.
			{
			Global.app_paused = false;
			}

		if (cmd.equals(":NA"))     // No ACK from Kilo.
			{
			kilo_ack_received = false;
			}		
		}
    }

/*
	:GO,temp,pres,hum,inc,az,ws,wd  (or)
	:GS,temp,pres,hum,inc,az,ws,wd

	:AS,result   (FAIL marks a failed sync)

	:AB,hold,el,wd1,wd2,rng,ws1,ws2,wd,energy,velocity

	:A1,mv,bc,bw,bd

	:A2,bl,zr,bh,rt

	:A3,temp,pres,hum,lat,profile number,gun name
*/
