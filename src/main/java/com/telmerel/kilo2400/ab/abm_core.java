/*
 * Computes a bullet's trajectory by stepping drag, gravity and wind through fourth-order
 * Runge-Kutta integration, then reports elevation, windage, time of flight, velocity and energy at
 * the one range held in maxr. A caller runs abm_init_ballistics to allocate the tables and load
 * defaults, changes the public inputs, sets abm_varset to 1 and calls abm_calc_ballistics. That
 * engine reads a drag table, a base air density from abm_calc_density and the zero range to find
 * the bore angle. The truing methods rerun the engine with the shared flags abm_truing and
 * abm_truing_state set and leave their answers in public fields. The conversion helpers at the end
 * are independent of that state.
 */
package com.telmerel.kilo2400.ab;

public class abm_core
{
    /**
     * A dc of 0 or 1 makes abm_calc_ballistics copy the G1 or G7 table into DC. Any other value
     * leaves DC as it is, for example a table from abm_set_custom_dc, and also sets the drag scale
     * to 1.0 instead of the bw, bd and bc based factor.
     */
    private static final int DC_G1              =0;
    private static final int DC_G7              =1;
    private static final int DC_CUSTOM          =10;
    /**
     * Size of the wind profile arrays; the segment index is capped at 10, the last slot.
     */
    private static final int WPP                =11;
    /**
     * Six velocity breakpoints give five interpolation bands for the drop scale factor.
     */
    private static final int DSFS               =6;
    /**
     * Values for ou; only MOAS and MILS divide results by the inches one MOA spans at range, and
     * MILS divides again by MOA per mil.
     */
    private static final int INCHES             =0;
    private static final int MILS               =1;
    private static final int MOAS               =2;
    private static final double STD_TEMP        =59.0;
    private static final double STD_PRES        =29.92;
    private static final double STD_RHO         =0.002377;
    /**
     * 1 mph equals 1.46667 ft/s, so wind speeds in mph become ft/s for the integrator.
     */
    private static final double MPH_TO_FPS      =1.46667;
    /**
     * sd multiplies the spin drift term, so RIGHT adds it and LEFT subtracts it.
     */
    private static final int RIGHT              =1;
    private static final int LEFT               =-1;
    /**
     * Drag tables have 32 rows; interpolation reads rows i and i+1, so i is clamped to 30 before
     * use.
     */
    private static final int DCPTS              =32;
    /**
     * Integration time step in seconds. It is static, so abm_set_time_step changes it for every
     * instance; abm_calc_ballistics overrides it for short ranges and truing and restores it on
     * exit.
     */
    private static double H                     =0.01;
    /**
     * When 1, winds come from the rng, rws, cws and vws segments instead of ws and wd.
     */
    public int abm_use_wind_profile;
    /**
     * abm_calc_ballistics and the truing methods return 0 without computing unless this is 1.
     */
    public int abm_varset;
    private int abm_calced;
    private int abm_inited;
    private int abm_truing;
    private int abm_truing_state;
    public  int sd;
    public  int dc;
    public  int ou;
    public  double temp;
    public  double pres;
    public  double hum;
    public  double alt;
    public  double mv;
    public  double mv_temp[][];
    public  double bc;
    public  double bcSg;
    public  double maxr;
    public  double shi;
    public  double az;
    public  double lat;
    public  double lang;
    public  double wd;
    public  double ws;
    public  double bd;
    public  double bl;
    public  double bw;
    public  double bt;
    public  double sg;
    public  double zr;
    public  double rho;
    public  double zo;
    public  double zh;
    public  double zTemp;
    public  double zPres;
    public  double zHum;
    public  double ts;
    public  double ssfV;
    public  double ssfH;
    public  double tof;
    public  double elevation;
    public  double windage;
    public  double windage2;
    public  double velocity;
    public  double velocitym;
    public  double tlead;
    public  double hcor;
    public  double vcor;
    public  double sdrift;
    public  double drpin;
    public  double reme;
    public  double daz;
    public  double draz;
    public  double slbtr;
    public  double subtr;
    public  double slbbr;
    public  double subbr;
    public  double adj;
    public  double dsf[];
    public  double vl[];
    public  double true_mv;
    public  double true_dsf;
    public  double true_vel;
    public  int dsfi;
    public  double rng[];
    public  double rws[];
    public  double cws[];
    public  double vws[];
    private double G1[][];
    private double G7[][];
    /**
     * Working drag table: column 0 is Mach number in ascending order, column 1 the drag
     * coefficient interpolated against it.
     */
    public double DC[][];
    /**
     * Per-row multipliers applied to column 1 of a table passed to abm_set_custom_dc.
     */
    public double INV[];
    private double PI=3.141593;
    private double PI180=0.017453292;
    public double spares[];
    public double cosia;
    public byte pro[];
    /**
     * Bore angle to the zero in radians; abm_calc_ballistics computes it only while it is 0, so it
     * keeps its first value until a caller clears it.
     */
    public double zFAR;

    public abm_core()
    {
    }
    /**
     * Gravity in ft/s², negative so that it pulls the vertical velocity down.
     */
    private double G=-32.17;
    /**
     * Mach thresholds for the truing pass, which records the last range at which the bullet is
     * still above each.
     */
    private double MV_UPPER_RANGE=1.3;
    private double MV_LOWER_RANGE=1.2;
    private double DR_UPPER_RANGE=1.0;
    private double DR_LOWER_RANGE=1.0;

    /**
     * Allocates every array and loads the G1 and G7 tables and default inputs. It must run before
     * abm_set_custom_dc or abm_calc_ballistics, which index these arrays. It always returns 1.
     */
    public int abm_init_ballistics() {
        int i;

        DC          = new double[DCPTS][2];
        G1          = new double[DCPTS][2];
        G7          = new double[DCPTS][2];
        INV         = new double[DCPTS];
        dsf         = new double[DSFS];
        vl          = new double[DSFS];
        mv_temp     = new double[2][DSFS];
        rng         = new double[WPP];
        rws         = new double[WPP];
        cws         = new double[WPP];
        vws         = new double[WPP];
        spares      = new double[10];
        pro         = new byte[32];

        // Each row pairs a Mach number (column 0) with a drag coefficient (column 1).
        G1[0][0]=0.000;
        G1[0][1]=0.263;
        G7[0][0]=0.000;
        G7[0][1]=0.12;
        INV[0]=1.163;
        G1[1][0]=0.500;
        G1[1][1]=0.203;
        G7[1][0]=0.500;
        G7[1][1]=0.119;
        INV[1]=8.8324;
        G1[2][0]=0.700;
        G1[2][1]=0.217;
        G7[2][0]=0.700;
        G7[2][1]=0.12;
        INV[2]=1.3559;
        G1[3][0]=0.800;
        G1[3][1]=0.255;
        G7[3][0]=0.800;
        G7[3][1]=0.124;
        INV[3]=7.7682;
        G1[4][0]=0.900;
        G1[4][1]=0.342;
        G7[4][0]=0.900;
        G7[4][1]=0.146;
        INV[4]=1.2305;
        G1[5][0]=0.950;
        G1[5][1]=0.408;
        G7[5][0]=0.950;
        G7[5][1]=0.205;
        INV[5]=1.4586;
        G1[6][0]=1.000;
        G1[6][1]=0.481;
        G7[6][0]=1.000;
        G7[6][1]=0.38;
        INV[6]=5.3245;
        G1[7][0]=1.050;
        G1[7][1]=0.543;
        G7[7][0]=1.050;
        G7[7][1]=0.404;
        INV[7]=1.1671;
        G1[8][0]=1.100;
        G1[8][1]=0.588;
        G7[8][0]=1.100;
        G7[8][1]=0.401;
        INV[8]=1.0548;
        G1[9][0]=1.200;
        G1[9][1]=0.639;
        G7[9][0]=1.200;
        G7[9][1]=0.388;
        INV[9]=7.1423;
        G1[10][0]=1.300;
        G1[10][1]=0.659;
        G7[10][0]=1.300;
        G7[10][1]=0.373;
        INV[10]=2.1663;
        G1[11][0]=1.400;
        G1[11][1]=0.663;
        G7[11][0]=1.400;
        G7[11][1]=0.358;
        INV[11]=1.6827;
        G1[12][0]=1.500;
        G1[12][1]=0.657;
        G7[12][0]=1.500;
        G7[12][1]=0.344;
        INV[12]=2.0537;
        G1[13][0]=1.600;
        G1[13][1]=0.647;
        G7[13][0]=1.600;
        G7[13][1]=0.332;
        INV[13]=1.5913;
        G1[14][0]=1.800;
        G1[14][1]=0.621;
        G7[14][0]=1.800;
        G7[14][1]=0.312;
        INV[14]=4.3586;
        G1[15][0]=2.000;
        G1[15][1]=0.593;
        G7[15][0]=2.000;
        G7[15][1]=0.298;
        INV[15]=1.0756;
        G1[16][0]=2.200;
        G1[16][1]=0.569;
        G7[16][0]=2.200;
        G7[16][1]=0.286;
        INV[16]=2.2304;
        G1[17][0]=2.500;
        G1[17][1]=0.54;
        G7[17][0]=2.500;
        G7[17][1]=0.27;
        INV[17]=1.5272;
        G1[18][0]=3.000;
        G1[18][1]=0.513;
        G7[18][0]=3.000;
        G7[18][1]=0.242;
        INV[18]=4.992;
        G1[19][0]=3.500;
        G1[19][1]=0.504;
        G7[19][0]=3.500;
        G7[19][1]=0.215;
        INV[19]=1.7993;
        G1[20][0]=4.000;
        G1[20][1]=0.501;
        G7[20][0]=4.000;
        G7[20][1]=0.194;
        INV[20]=1.6886;
        // Rows 21 to 31 step Mach by only 0.0001 above 4.0 and repeat the drag value, so above
        // Mach 4 the coefficient stays at 0.501 for G1 and 0.194 for G7.
        G1[21][0]=4.0001;
        G1[21][1]=0.501;
        G7[21][0]=4.0001;
        G7[21][1]=0.194;
        INV[21]=1.1219;
        G1[22][0]=4.0002;
        G1[22][1]=0.501;
        G7[22][0]=4.0002;
        G7[22][1]=0.194;
        INV[22]=3.999;
        G1[23][0]=4.0003;
        G1[23][1]=0.501;
        G7[23][0]=4.0003;
        G7[23][1]=0.194;
        INV[23]=3.2966;
        G1[24][0]=4.0004;
        G1[24][1]=0.501;
        G7[24][0]=4.0004;
        G7[24][1]=0.194;
        INV[24]=1.8413;
        G1[25][0]=4.0005;
        G1[25][1]=0.501;
        G7[25][0]=4.0005;
        G7[25][1]=0.194;
        INV[25]=3.6563;
        G1[26][0]=4.0006;
        G1[26][1]=0.501;
        G7[26][0]=4.0006;
        G7[26][1]=0.194;
        INV[26]=1.0633;
        G1[27][0]=4.0007;
        G1[27][1]=0.501;
        G7[27][0]=4.0007;
        G7[27][1]=0.194;
        INV[27]=2.3821;
        G1[28][0]=4.0008;
        G1[28][1]=0.501;
        G7[28][0]=4.0008;
        G7[28][1]=0.194;
        INV[28]=1.8405;
        G1[29][0]=4.0009;
        G1[29][1]=0.501;
        G7[29][0]=4.0009;
        G7[29][1]=0.194;
        INV[29]=1.0359;
        G1[30][0]=4.0010;
        G1[30][1]=0.501;
        G7[30][0]=4.0010;
        G7[30][1]=0.194;
        INV[30]=1.5319;
        G1[31][0]=4.0011;
        G1[31][1]=0.501;
        G7[31][0]=4.0011;
        G7[31][1]=0.194;
        INV[31]=6.7926;

        // Defaults: bd and bl are in inches (divided by 12 for area), bw in grains (divided by
        // 7000), and bt/bd gives the twist in calibers for the stability factor.
        bd=0.30799999833106995;
        bl=1.2400000095367432;
        bw=175.0;
        bt=12.0;
        sd=RIGHT;
        // With every vl at 0, no band in the drop scale lookup matches, so the scale stays 1.0
        // until breakpoints are set.
        for(i=0;i<DSFS;i++) {
            dsf[i]=1.0;
            vl[i]=0.0;
        }
        dc=DC_G1;
        bc=0.4749999940395355;
        mv=2650.0;
        maxr=1000.0;
        zr=100.0;
        shi=1.5;
        az=90.0;
        lat=40.0;
        lang=0.0;
        temp=STD_TEMP;
        pres=STD_PRES;
        hum=78.0;
        alt=0.0;
        ws=10.0;
        wd=90.0;
        bcSg=0;
        zo=0;
        zh=0;
        zTemp=STD_TEMP;
        zPres=29.920000076293945;
        zHum=78;
        ssfV=1;
        ssfH=1;
        // A 10000-yard segment boundary keeps the first wind profile entry in force over any
        // practical range.
        for(i=0;i<WPP;i++) {
            rng[i]=10000.0;
            rws[i]=0.0;
            cws[i]=0.0;
            vws[i]=0.0;
        }
        ou=MOAS;
        sg=0;
        daz=0;
        draz=0;
        tof=0;
        elevation=0;
        windage=0;
        velocity=0;
        velocitym=0;
        tlead=0;
        cosia=0;
        drpin=0;
        vcor=0;
        hcor=0;
        sdrift=0;
        reme=0;
        // abm_varset is not set here, so a calculation still returns 0 until the caller sets it to
        // 1.
        abm_inited=1;
        abm_use_wind_profile=0;
        return(1);
    }

    /**
     * Copies 32 rows from ssarc into DC, scaling each drag value by INV[i]. It needs
     * abm_init_ballistics first and ssarc with at least 32 rows of two columns. The table survives
     * only while dc is neither DC_G1 nor DC_G7, and its values then get a drag scale of 1.0.
     */
    public int abm_set_custom_dc(double[][] ssarc) {
        for(int i=0;i<DCPTS;i++)
        {
            DC[i][0]=ssarc[i][0];
            DC[i][1]=ssarc[i][1]*INV[i];
        }
        return(1);
    }
    /**
     * Copies the table chosen by dc into DC; for any other dc the loop changes nothing.
     */
    private int abm_set_dc() {
        for(int i=0;i<DCPTS;i++)
        {
            if(dc==DC_G1)
            {
                DC[i][0]=G1[i][0];
                DC[i][1]=G1[i][1];
            }
            if(dc==DC_G7)
            {
                DC[i][0]=G7[i][0];
                DC[i][1]=G7[i][1];
            }
        }
        return(1);
    }

    /**
     * Returns air density in slugs/ft³. Any input outside the accepted ranges, or an algorithm
     * other than 1 to 3, gives the standard 0.002377. Algorithm 1 scales by pressure and absolute
     * temperature ratios and subtracts a humidity term built on the exponential vapor pressure
     * formula in °C. Example: 59 °F, 29.92 inHg and 0% humidity give 1 × 1 × 0.002377.
     */
    private double abm_calc_density(double alt,
                                    double pres,double temp,double hum,int algorithm) {
        //---- Error check ----
        if((alt < 0)||(alt > 30000.0)||(pres < 13.760000228881836)||(pres > 32.0)||
                (temp > 180.0)||(temp < -80.0)||(hum > 100.0)||(hum < 0)) return(STD_RHO);
        //---- Algorithm 1 ----
        if(algorithm==1) {
            double tempC=(temp-32.0)*0.5555555820465088;
            return(pres / STD_PRES * (518.67 / (temp + 459.67)) * STD_RHO *
                    (1.0 - 0.0037799999117851257 * hum *
                            (Math.pow(10.0, 7.5 * tempC / (tempC + 237.6999969482422)) / 5.5405402183532715 / STD_PRES)));
        }
        //---- Algorithm 2 ----
        if(algorithm==2)
        {
            // Depends on altitude in feet alone; pressure, temperature and humidity are ignored.
            return(Math.exp(-(1.000000013351432e-10 * alt + 2.9259999791975133e-05) * alt) * STD_RHO);
        }
        //---- Algorithm 3 ----
        if(algorithm==3) {
            // Adds an altitude decay to the pressure and temperature form, then the same humidity
            // correction as algorithm 1.
            double dryDensity=Math.exp(-3.9999998989515007e-05 * alt) * 30.104999542236328 * pres / STD_PRES / STD_PRES
                    * (518.6699829101562 / (temp + 459.6700134277344)) * STD_RHO;
            double tempC=(temp-32.0)*0.5555555820465088;
            return(dryDensity * (1.0 - 0.0037799999117851257 * hum *
                    (Math.pow(10.0, 7.5 * tempC / (tempC + 237.6999969482422)) / 5.5405402183532715 / STD_PRES)));
        }
        return(STD_RHO);
    }

    ///*** BALLISTICS ENGINE ***/
    public int abm_calc_ballistics() {
        // Kept so the step-size overrides below can be undone before returning.
        double save_time_step=H;

        if(abm_varset !=1)
            return 0;

        // Integration stops at maxr, so a range short of the zero range first runs a pass out to
        // zr, which finds the zero (daz, draz and zFAR) that this one needs.
        if(maxr < zr) {
            // The recursive call also saves and restores H, so the overrides below are unaffected.
            double range=maxr;
            maxr=zr;
            abm_calc_ballistics();
            maxr=range;
        }

        // Short ranges get a finer step so that the bracketing steps around maxr are close
        // together.
        if(maxr < 100.0) {
            H=0.003;
        }

        if(abm_truing==1) {
            H=0.025;
        }

        // Frontal area in ft² from the diameter in inches; mass in slugs from grains (7000 grains
        // per pound, divided by g).
        double area=Math.pow(bd/12.0,2.0)*PI/4.0;
        double mass=bw/(Math.abs(G)*7000.0);
        double stabNum=bw*30.0;
        double stabDen=Math.pow(bt/bd,2.0)*Math.pow(bd,3.0);
        // Gyroscopic stability factor, corrected for velocity and atmosphere
        sg=stabNum/(stabDen*bl/bd*(Math.pow(bl/bd,2.0)+1.0))*Math.pow(mv/2800.0,1.0/3.0)
                *((temp+460.0)/519.0*STD_PRES/pres);
        // Vertical correction for the Earth's rotation (Eotvos effect)
        double eotvos=1.0-mv*0.00014584/-G*Math.cos(lat*PI180)*Math.sin(az*PI180);

        // The built-in table is recopied on every run, so a change to dc takes effect at the next
        // calculation.
        if((dc >=DC_G1) && (dc <=DC_G7)) abm_set_dc();
        double density;
        if(alt==0.0) {
            density=abm_calc_density(alt,pres,temp,hum,1);
        } else {
            density=abm_calc_density(alt,pres,temp,hum,3);
        }

        double windBearingR=wd*PI180;
        double vx=mv;
        // A wind from wd=90 has cos 0, so no head wind, and a 10 mph wind becomes a crosswind of
        // −14.67 ft/s.
        double headWind=-ws*MPH_TO_FPS*Math.cos(windBearingR);
        // At 59 °F this gives sqrt(518.69 × 2402.4) ≈ 1116 ft/s.
        double soundVelocity=Math.sqrt((temp+459.69000244140625)*2402.39990234375);
        double sinAngle=Math.sin(lang*PI180);
        double crossWind=-ws*MPH_TO_FPS*Math.sin(windBearingR);
        double verticalWind;
        if(abm_use_wind_profile==1) {
            //---- Use the wind profile arrays ----
            headWind=rws[0]*MPH_TO_FPS;
            verticalWind=vws[0]*MPH_TO_FPS;
            crossWind=cws[0]*MPH_TO_FPS;
        } else {
            verticalWind=0.0;
        }

        double prevDrop=-shi;
        velocity=mv;
        // The drag table search starts at the last row and only moves down, because speed falls
        // during flight.
        int i=31;
        double xFE=0.0;
        double vyFE=0.0;
        double zFE=0.0;
        double vzFE=0.0;
        double prevTime=0.0;
        double prevRange=0.0;
        double yFE=0.0;
        double prevWindage=0.0;
        double driftAtZero=0.0;
        double prevRange2=0.0;
        double prevTime2=0.0;
        double speed=0.0;
        double prevWindage2=0.0;
        double prevDrop2=0.0;
        int windIndex=0;
        int steps=1;
        int zeroFound=0;
        double tFE=0.0;

        while(true) {
            // xFE is in feet and maxr in yards, so the loop stops on the first step past maxr. The
            // previous windage is then restored so that prevWindage and zFE bracket maxr.
            if(!(xFE <= maxr*3.0)) {
                prevWindage=prevWindage2;
                break;
            }
            speed=Math.sqrt(vx*vx+vyFE*vyFE);
            double mach=speed/soundVelocity;
            double dragScale;
            if(dc != DC_G1 && dc != DC_G7) {
                dragScale=1.0;
            } else {
                // G1 and G7 coefficients are scaled by (bw/7000)/(bd²·bc). With the defaults that
                // is 0.025/(0.0949 × 0.475) ≈ 0.555.
                dragScale=bw/7000.0/(bd*bd*bc);
            }

            // Step back through the drag table to the entry at or below the current Mach number
            for(;(DC[i][0] > mach)||(DC[i][0] == 0.0);) {
                i--;
                if(i <=0)
                {
                    i=0;
                    break;
                }
            }
            if(i <=0)
                i=0;
            if(i >= 30) i=30;
            double frac=(mach-DC[i][0])/(DC[i+1][0]-DC[i][0]);
            double cd=(DC[i][1]*(1.0-frac)+DC[i+1][1]*frac)*dragScale;
            double height=xFE*sinAngle;
            // Density falls exponentially with the height gained along the angle in lang, and the
            // value is also kept in rho.
            double airDensity=rho=Math.exp(-(1.000000013351432e-10*height+2.9259999791975133e-05)*height)*density;

            if(abm_use_wind_profile==1) {
                // The segment advances by at most one per step once the range in yards passes
                // rng[windIndex]. The new segment's winds are loaded on the following step.
                if(xFE/3.0 < rng[windIndex]) {
                    headWind=rws[windIndex]*MPH_TO_FPS;
                    verticalWind=vws[windIndex]*MPH_TO_FPS;
                    crossWind=cws[windIndex]*MPH_TO_FPS;
                } else {
                    windIndex++;
                    if(windIndex >= 10) windIndex=10;
                }
            }

            // Drag deceleration per ft/s of air-relative velocity: ρ·A·Cd/(2m) times the speed,
            // negative because it opposes motion.
            double dragFE=-airDensity*area*cd/(mass*2.0)*speed;
            double gravity=G;
            double gravityX=gravity*sinAngle;
            double h=H;

            // Fourth-order Runge-Kutta step, downrange
            double x1FE=((vx-headWind)*dragFE+gravityX)*h;
            double x2FE=((vx+x1FE/2.0-headWind)*dragFE+gravityX)*h;
            double x3FE=((vx+x2FE/2.0-headWind)*dragFE+gravityX)*h;
            vx+=(x1FE+x2FE*2.0+x3FE*2.0+((vx+x3FE-headWind)*dragFE+gravityX)*h)/6.0;
            // The position is advanced from the updated velocity with the same 1,2,2,1 weighting.
            double k0FE=h*vx;
            double k1FE=(vx+k0FE/2.0)*h;
            double k2FE=(vx+k1FE/2.0)*h;
            xFE+=(k0FE+k1FE*2.0+k2FE*2.0+(vx+k2FE)*h)/6.0;

            // Vertical
            double y1FE=((vyFE-verticalWind)*dragFE+gravity)*h;
            double y2FE=((vyFE+y1FE/2.0-verticalWind)*dragFE+gravity)*h;
            double y3FE=((vyFE+y2FE/2.0-verticalWind)*dragFE+gravity)*h;
            vyFE+=(y1FE+y2FE*2.0+y3FE*2.0+((vyFE+y3FE-verticalWind)*dragFE+gravity)*h)/6.0;
            double z0FE=h*vyFE;
            double z1FE=(vyFE+z0FE/2.0)*h;
            double z2FE=(vyFE+z1FE/2.0)*h;
            yFE+=(z0FE+z1FE*2.0+z2FE*2.0+(vyFE+z2FE)*h)/6.0;

            // Lateral
            double p1FE=(vzFE-crossWind)*dragFE*h;
            double p2FE=(vzFE+p1FE/2.0-crossWind)*dragFE*h;
            double p3FE=(vzFE+p2FE/2.0-crossWind)*dragFE*h;
            vzFE+=(p1FE+p2FE*2.0+p3FE*2.0+dragFE*(vzFE+p3FE-crossWind)*h)/6.0;
            double q0FE=h*vzFE;
            double q1FE=(vzFE+q0FE/2.0)*h;
            double q2FE=(vzFE+q1FE/2.0)*h;
            zFE+=(q0FE+q1FE*2.0+q2FE*2.0+h*(vzFE+q2FE))/6.0;

            steps++;
            // While short of the zero range, this stores the horizontal Coriolis drift,
            // Ω·X²·sin(lat)/(X/t) inches, plus spin drift 1.25·(sg+1.2)·t^1.83. It becomes the
            // lower end of the zero interpolation.
            if(prevRange < zr) {
                driftAtZero=xFE*7.291999645531178e-05*xFE*Math.sin(lat*PI180)/(xFE/(tFE+H))*12.0
                        +sd*1.25F*(sg+1.2000000476837158)*Math.pow(tFE,1.8300000429153442);
            }
            double dropInches=yFE*12.0;
            // drop is measured from the line of sight, which sits shi above the bore. vcor then
            // holds the Eotvos correction, dropInches·(1−eotvos).
            double drop=dropInches*eotvos-shi;
            drpin=dropInches-shi;
            double currentVelocity=velocity=Math.sqrt(vx*vx+vyFE*vyFE);
            double range=xFE/3.0;
            vcor=drpin-drop;
            // tFE is computed after this step's drop, so the drift and time values used in the
            // same pass trail the position by one step.
            tFE=steps*H-H;

            truing: {
                if(abm_truing==1) {
                    // Record the ranges at which the bullet is still above each Mach bound
                    double machNow=currentVelocity/soundVelocity;
                    boolean aboveBound=false;
                    if(machNow > MV_UPPER_RANGE) {
                        slbtr=range;
                        aboveBound=true;
                    }
                    if(machNow > MV_LOWER_RANGE) {
                        subtr=range;
                        aboveBound=true;
                    }
                    if(machNow > DR_UPPER_RANGE) {
                        slbbr=range;
                        aboveBound=true;
                    }
                    if(machNow > DR_LOWER_RANGE) {
                        subbr=range;
                        aboveBound=true;
                    }
                    // Once the speed is at or below every bound, the labelled break skips to the
                    // final bookkeeping and ends the loop.
                    if(!aboveBound) {
                        break truing;
                    }
                }
                // Linear interpolation between the previous and current step gives the drop (daz)
                // and drift (draz) exactly at zr, plus the zh and zo offsets; zeroFound stops a
                // second capture.
                if((range >= zr)&&(zeroFound == 0))
                {
                    // Interpolate elevation and drift at zero range
                    double span=range-prevRange;
                    daz=prevDrop+(drop-prevDrop)/span*(zr-prevRange)+zh;
                    draz=driftAtZero+(xFE*7.291999645531178e-05*xFE*Math.sin(lat*PI180)/(xFE/(H+tFE))*12.0
                            +sd*1.25F*(sg+1.2000000476837158)*Math.pow(tFE,1.8300000429153442)-driftAtZero)/span
                            *(zr-prevRange)+zo;
                    zeroFound=1;
                }
                // History shifts by one so that the last two steps bracket maxr. After 30000 steps
                // the loop falls through and stops.
                if(steps <= 30000) {
                    prevTime2=prevTime;
                    prevDrop2=prevDrop;
                    prevWindage2=prevWindage;
                    prevDrop=drop;
                    prevTime=tFE;
                    prevWindage=zFE;
                    prevRange2=prevRange;
                    prevRange=range;
                    continue;
                }
            }
            prevTime2=prevTime;
            prevRange2=prevRange;
            prevDrop2=prevDrop;
            prevDrop=drop;
            prevTime=tFE;
            prevRange=range;
            break;
        }

        // Interpolate the results at the requested range
        double span=prevRange-prevRange2;
        // Linear interpolation between the last two steps. speed holds the velocity from before
        // the final step and velocity the one after it.
        double dropSlope=(prevDrop-prevDrop2)/span;
        double dropAtRange=prevDrop2+dropSlope*(maxr-prevRange2);
        double tofAtRange=prevTime2+(prevTime-prevTime2)/span*(maxr-prevRange2);
        velocitym=(velocity=speed+(velocity-speed)/span*(maxr-prevRange2))/soundVelocity;
        double windageAtRange=(prevWindage+(zFE-prevWindage)/span*(maxr-prevRange2))*12.0;
        double rangeFeet=maxr*3.0;
        double coriolis=7.291999645531178e-05*rangeFeet*rangeFeet*Math.sin(lat*PI180)/(rangeFeet/(H+tofAtRange))*12.0;
        double spinDrift=sd*1.25F*(sg+1.2000000476837158)*Math.pow(tofAtRange,1.8300000429153442);
        // Aerodynamic jump in MOA per mph of crosswind from stability and length in calibers. It
        // is converted to inches with 1.047 in per 100 yd per MOA, and it is negative when
        // crossSpeed is not negative.
        adj=sg*0.009999999776482582-bl*0.002400000113993883/bd+0.03200000151991844;
        double crossSpeed=-ws*Math.sin(windBearingR);
        double jump=adj=adj*Math.abs(crossSpeed)*(maxr*1.0470000505447388/100.0*1.0);
        if(crossSpeed >= 0.0) {
            adj=-jump;
        }
        double elevInches=dropAtRange+adj;
        if(zFAR == 0.0) {
            // The bore angle comes from the drop at the zero range, so later ranges add
            // maxr·36·tan(zFAR) inches back.
            zFAR=Math.atan(-daz/12.0/(zr*3.0));
        }
        // Cant removes the part of the sight height plus elevation lost to the cosine of the angle
        // in lang.
        double cant=(shi+elevInches)*(1.0-Math.cos(lang*PI180));
        double totalElevation=maxr*3.0*12.0*Math.tan(zFAR)+elevInches-cant;
        double zeroAngle=Math.atan(-draz/12.0/(zr*3.0));
        double totalWindage=windageAtRange+coriolis+spinDrift+maxr*3.0*12.0*Math.tan(zeroAngle);
        double totalWindageNoWind=coriolis+spinDrift+maxr*3.0*12.0*Math.tan(zeroAngle);
        double totalSpinDrift=spinDrift+maxr*3.0*12.0*Math.tan(zeroAngle);
        // 1 mph is 17.6 in/s, so ts in mph times time of flight gives the lead in inches.
        tlead=(tof=tofAtRange)*ts*17.600000381469727;
        abm_calced=1;
        drpin=elevInches;
        cosia=Math.cos(lang*PI180);
        // Energy in ft·lbf: 225141 ≈ 7000 × 32.16 converts grains to slugs, so this is ½mv².
        reme=bw*0.5*velocity*velocity/225140.99999999997;
        hcor=coriolis;
        sdrift=totalSpinDrift;

        // Drop scale factor interpolated from the velocity breakpoints
        double dsfScale;
        // Drop scale applies only outside true-velocity runs and at Mach 1.2 or below. vl must
        // descend; for example vl[0]=1.2, vl[1]=1.1, dsf[0]=1.0, dsf[1]=1.05 at Mach 1.15 give
        // 1.025.
        if((abm_truing_state != 1)&&!(velocitym > 1.2)) {
            if((velocitym < vl[0])&&(velocitym >= vl[1])) {
                dsfScale=dsf[0]+(dsf[1]-dsf[0])/(vl[1]-vl[0])*(velocitym-vl[0]);
            } else if((velocitym < vl[1])&&(velocitym >= vl[2])) {
                dsfScale=dsf[1]+(dsf[2]-dsf[1])/(vl[2]-vl[1])*(velocitym-vl[1]);
            } else if((velocitym < vl[2])&&(velocitym >= vl[3])) {
                dsfScale=dsf[2]+(dsf[3]-dsf[2])/(vl[3]-vl[2])*(velocitym-vl[2]);
            } else if((velocitym < vl[3])&&(velocitym >= vl[4])) {
                dsfScale=dsf[3]+(dsf[4]-dsf[3])/(vl[4]-vl[3])*(velocitym-vl[3]);
            } else if((velocitym < vl[4])&&(velocitym >= vl[5])) {
                dsfScale=dsf[4]+(dsf[5]-dsf[4])/(vl[5]-vl[4])*(velocitym-vl[4]);
            } else {
                dsfScale=1.0;
            }
        } else {
            dsfScale=1.0;
        }

        if(ou == INCHES) {
            // Inch outputs use the raw values. hcor, vcor and sdrift stay in inches, and a zero
            // range reports only the sight height.
            elevation=totalElevation*dsfScale*ssfV;
            windage=totalWindage*ssfH;
            windage2=ssfH*totalWindageNoWind;
            if(maxr == 0.0) {
                elevation=-shi;
                windage=0.0;
                windage2=0.0;
                hcor=0.0;
                vcor=0.0;
                sdrift=0.0;
            }
        }
        if(maxr != 0.0) {
            // 1 MOA spans 1.047 inches per 100 yards, so at 300 yards every inch value is divided
            // by 3.141.
            double moa=maxr*1.0470000505447388/100.0*1.0;
            if((ou == MOAS)||(ou == MILS)) {
                elevation=totalElevation/moa*dsfScale*ssfV;
                windage=totalWindage/moa*ssfH;
                windage2=ssfH*(totalWindageNoWind/moa);
                tlead/=moa;
                hcor/=moa;
                vcor/=moa;
                sdrift/=moa;
                adj/=moa;
            }
            if(ou == MILS) {
                // 3.43775 MOA per milliradian converts the MOA values to mils.
                elevation/=3.4377501010894775;
                windage/=3.4377501010894775;
                windage2/=3.4377501010894775;
                tlead/=3.4377501010894775;
                hcor/=3.4377501010894775;
                vcor/=3.4377501010894775;
                sdrift/=3.4377501010894775;
                adj/=3.4377501010894775;
            }
        } else {
            elevation=-shi;
            if((ou == MOAS)||(ou == MILS)) {
                // At zero range this product is 0, so angular units report an elevation of 0.
                elevation=maxr*1.0470000505447388/100.0*1.0;
            }
            if(ou == MILS) {
                elevation/=3.4377501010894775;
            }
            windage=0.0;
            windage2=0.0;
            tlead=0.0;
            hcor=0.0;
            vcor=0.0;
            sdrift=0.0;
        }
        H=save_time_step;
        return(1);
    }

    /**
     * Runs the engine out to 3000 yards in truing mode so that slbtr, subtr, slbbr and subbr get
     * the last ranges above each Mach bound. It restores maxr and clears abm_truing afterwards.
     */
    private int abm_calc_truing_bounds() {

        if(abm_varset !=1) return(0);
        double savedRange=maxr;
        maxr=3000.0;
        abm_truing=1;
        if(abm_calc_ballistics() != 1) return(0);
        maxr=savedRange;
        abm_truing=0;
        return(1);
    }
    /**
     * Clears the two muzzle velocity bounds first, so they stay 0 if the pass ends without the
     * speed ever exceeding them.
     */
    public  int abm_get_mv_truing_bounds() {
        slbtr=0.0;
        subtr=0.0;
        if(abm_calc_truing_bounds() != 1) return(0);
        return(1);
    }
    /**
     * Clears the two drag bounds, then runs the same pass as the velocity bounds.
     */
    public  int abm_get_drag_truing_bounds() {
        subbr=0.0;
        slbbr=0.0;
        if(abm_calc_truing_bounds() != 1) return(0);
        return(1);
    }
    /**
     * Finds the muzzle velocity whose absolute elevation at range tr matches te, which is in the
     * current output unit. Drop scaling is off during the search. The first guess moves mv 50 ft/s
     * per unit of error, for example |elevation| 10.3 and te 10.0 give 2665 from 2650. mv and maxr
     * are left at the last trial values.
     */
    public  double abm_get_trued_mv(double tr,double te) {
        double savedMV=mv;
        if(abm_varset != 1) return(0.0);
        maxr=tr;
        abm_truing_state=1;
        abm_calc_ballistics();
        double old_elv_abs=Math.abs(elevation);
        double old_mv=mv;
        double new_mv=(old_elv_abs - te)*50.0 + old_mv;
        mv=new_mv;
        abm_calc_ballistics();
        double old_elv_abs2=Math.abs(elevation);
        double m=(old_elv_abs2 - old_elv_abs)/(new_mv - old_mv);
        int iterations=0;
        int err;
        // Secant iteration on muzzle velocity until the elevation converges
        for(;;) {
            double old_mv2=old_mv;
            old_mv=new_mv;
            if(!(Math.abs(old_elv_abs - old_elv_abs2) > 0.009999999776482582)) {
                err=0;
                old_mv=old_mv2;
                break;
            }
            new_mv=(te - old_elv_abs2)/m + old_mv;
            mv=new_mv;
            abm_calc_ballistics();
            double elv_abs=Math.abs(elevation);
            m=(elv_abs - old_elv_abs2)/(new_mv - old_mv);
            if(++iterations >= 15) {
                err=1;
                break;
            }
            old_elv_abs=old_elv_abs2;
            old_elv_abs2=elv_abs;
        }
        if(err==0) {
            true_mv=old_mv;
        }
        else
        {
            true_mv=savedMV;
        }
        abm_truing_state=0;
        return(true_mv);
    }
    /**
     * Runs at range tr with drop scaling off. It stores the Mach number there in true_vel and the
     * ratio |te|/|elevation| in true_dsf, and returns 1, or 0 when abm_varset is not 1.
     */
    public  int abm_get_trued_dsf(double tr,double te) {
        if(abm_varset !=1) return(0);
        abm_truing_state=1;
        maxr=tr;
        abm_calc_ballistics();
        true_vel=velocitym;
        true_dsf=Math.abs(te) / Math.abs(elevation);
        abm_truing_state=0;
        return(1);
    }
    /**
     * The step value is widened from float and applies to every instance, because H is static.
     */
    public  int abm_set_time_step(float new_time_step) {
        H=new_time_step;
        return(1);
    }

    /**
     * Multiplies by 1.8 and adds 32, so 100 °C gives 212 °F.
     */
    public  double c_to_f(double temp) {
        return(temp*1.7999999523162842+32.0);
    }

    public  double cm_to_i(double cm) {
        return(cm/2.5399999618530273);
    }

    public  double cm_to_m(double cm) {
        return(cm/100.0);
    }

    public  double f_to_c(double temp) {
        return((temp-32.0)*0.5555555820465088);
    }

    public  double f_to_m(double f) {
        return(f/3.2808399200439453);
    }

    public  double i_to_cm(double i) {
        return(i*2.5399999618530273);
    }

    public  double i_to_m(double i) {
        return(i/39.37009811401367);
    }

    /**
     * 1 inHg is about 33.85 mbar, so the standard 29.92 inHg is about 1012.8 mbar.
     */
    public  double inHg_to_mbar(double inhg) {
        return(inhg*33.849998474121094);
    }

    public  double m_to_cm(double m) {
        return(m*100.0);
    }

    public  double m_to_f(double m) {
        return(m*3.2808399200439453);
    }

    public  double m_to_i(double m) {
        return(m*39.37009811401367);
    }

    public  double m_to_y(double m)
    {
        return(m*1.0936100482940674);
    }

    public  double mbar_to_inHg(double mbar) {
        return(mbar/33.849998474121094);
    }

    public  double mph_to_mps(double mph) {
        return(mph/2.2369000911712646);
    }

    public  double mps_to_mph(double mps) {
        return(mps*2.2369000911712646);
    }

    public  double y_to_m(double y) {
        return(y/1.0936100482940674);
    }
}
