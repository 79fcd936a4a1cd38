package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class ProtocolTest extends Harness {
    @Test
    public void deviceMessagesAreDecodedAsTheOverridesAllow() {
        RxData.parseRxData(":GS,60,29.9,30,5.2,123.6,5,3");
        Preferences.overrideTemp = 1;
        Preferences.overrideAz = 1;
        // With temperature and azimuth overridden, the :GO line still sets pressure and the other
        // fields but leaves those two at their :GS values.
        RxData.parseRxData(":GO,80,30.1,35,6,200,7,4");
        assertEquals(60, RxData.temp, 0);
        assertEquals(123.6, RxData.az, 0);
        assertEquals(30.1, RxData.pres, 0);
        assertEquals(7, RxData.ws2, 0);

        RxData.parseRxData(":A1,2700,0.505,175,0.308");
        RxData.parseRxData(":A2,1.24,100,1.5,10");
        RxData.parseRxData(":A3,70,29.9,50,38,2,Long Gun");
        RxData.parseRxData(":AB,1,4.25,-0.35,0.2,650.0,8.0,9.0,90,1250,1840");
        assertEquals(0.308, RxData.bd, 0);
        assertEquals(10, RxData.rt, 0);
        assertEquals("Long Gun", RxData.curGunName);
        // The :A3 temperature, 70, is taken even though overrideTemp is set.
        assertEquals(70, RxData.temp, 0);
        // 90 degrees in the :AB line is stored as clock hour 3.0, that is 90 / 30.
        assertEquals(3.0, RxData.wd, 0);
        assertEquals(1840, RxData.velocity, 0);

        // A malformed number ends the message there.
        RxData.parseRxData(":A1,2800,abc,190,0.338");
        // 2800 comes before the bad field and is kept; 190 comes after it and is never read, so bw
        // stays 175.
        assertEquals(2800, RxData.mv, 0);
        assertEquals(175, RxData.bw, 0);
        RxData.parseRxData(":A3,71,29.8,51,39,x,Other Gun");
        // A bad field before the name leaves the gun name unchanged.
        assertEquals("Long Gun", RxData.curGunName);

        RxData.parseRxData(":AK");
        assertTrue(RxData.kilo_ack_received);
        RxData.parseRxData(":NA");
        assertFalse(RxData.kilo_ack_received);
        Global.sync_failed = false;
        RxData.parseRxData(":AS,OK");
        assertFalse(Global.sync_failed);
        RxData.parseRxData(":AS,FAIL");
        // A failed sync also counts as an answer, so a loop waiting for the ack stops.
        assertTrue(Global.sync_failed && RxData.kilo_ack_received);
        RxData.parseRxData(":PA");
        assertTrue(Global.app_paused);
        RxData.parseRxData(":RA");
        assertFalse(Global.app_paused);
    }

    @Test
    public void profilesSurviveTheirJsonAndBuildTheirCommands() {
        GunProfile profile = new GunProfile();
        profile.InitGunProfile();
        profile.pro = "Match, 308";
        profile.DC[31][1] = 0.5;
        profile.dsf[5] = 0.97;
        profile.mv_temp[1][5] = 2710;
        profile.valid = 1;
        GunProfile copy = new GunProfile();
        copy.InitGunProfile();
        copy.JSONToProfile(profile.ProfileToJson());
        // Writing the copy back gives identical JSON, so no field is lost, and the comma in the
        // name survives.
        assertEquals(profile.ProfileToJson(), copy.ProfileToJson());
        assertEquals("Match, 308", copy.pro);
        copy.JSONToProfile("not json");
        // Text that is not JSON leaves the earlier values in place.
        assertEquals(0.97, copy.dsf[5], 0);

        // The checksum goes after a space as two characters, followed by a carriage return.
        assertEquals(":A DD\r", GunProfile.AppendCheckSum(":A"));
        profile.GenerateCommandStrings(2);
        // The slot number is written with two digits.
        assertEquals(":AU,02\r", profile.cmd3);
        assertEquals(":AN,Match, 308\r", profile.cmd4);
        assertTrue(profile.cmd5, profile.cmd5.startsWith(":AP 0.475 00000 00175 0.308 1.240 02600 00109 1.750 11.25 "));
        String body = profile.cmd6.substring(0, profile.cmd6.length() - 4);
        // The last four characters of cmd6 are the checksum tail, and the rest of the string must
        // check against it.
        assertEquals(GunProfile.AppendCheckSum(body), profile.cmd6);
        assertTrue(profile.cmd6.contains(" 0.500 "));
        profile.dc = 10;
        profile.bt = -11.25;
        profile.GenerateCommandStrings(1);
        // -11.25 is written as -11.3, keeping the field at five characters like 11.25.
        assertTrue(profile.cmd5, profile.cmd5.startsWith(":AP 1.000 00010 00175 0.308 1.240 02600 00109 1.750 -11.3 "));
    }

    /** Runs a screen's send, which must hand the waiting to another thread, and waits for it. */
    private static void sendsOffTheMainThread(Runnable send) throws Exception {
        long start = System.nanoTime();
        send.run();
        // A send that waited on the main thread for twelve unanswered tries would take longer than
        // a second.
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        awaitSends();
    }

    @Test
    public void ackLoopsGiveUpAfterTwelveSends() throws Exception {
        connect();
        device.answering = false;
        HudActivity hud = open("HudActivity", HudActivity.class);
        sendsOffTheMainThread(() -> shadowOf(hud).clickMenuItem(R.id.action_wind_sync1));
        // With no ack, each screen repeats the same command twelve times and then stops.
        assertEquals(Collections.nCopies(12, device.commands.get(0)), device.commands);

        device.commands.clear();
        TargetActivity target = open("TargetActivity", TargetActivity.class);
        sendsOffTheMainThread(() -> shadowOf(target).clickMenuItem(R.id.action_target_sync));
        assertEquals(12, device.commands.size());
        assertTrue(device.commands.get(11).startsWith(":AX,"));

        device.commands.clear();
        Environment environment = open("Environment", Environment.class);
        sendsOffTheMainThread(() -> shadowOf(environment).clickMenuItem(R.id.action_environment_sync));
        assertEquals(12, device.commands.size());
        assertTrue(device.commands.get(11).startsWith(":AE,"));

        device.commands.clear();
        CompassCal compass = Robolectric.buildActivity(CompassCal.class).setup().get();
        sendsOffTheMainThread(() -> compass.findViewById(R.id.iv_compass_cal).performClick());
        // Compass calibration sends plain :CL, repeated in the same way.
        assertEquals(Collections.nCopies(12, ":CL"), device.commands);
    }
}
