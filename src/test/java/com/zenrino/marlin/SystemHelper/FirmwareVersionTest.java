package com.zenrino.marlin.SystemHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The firmware file names in the bucket, their order, and the update they lead to. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareVersionTest {

    private static FirmwareVersion zip(String name) {
        return FirmwareVersion.Companion.fromZipFileName(name);
    }

    private static FirmwareVersion device(int big, int med, int small, Byte bootloaderByte) {
        return new FirmwareVersion(FirmwareVersionManagerKt.firmwareVersionCode(big, med, small), 2, 0, false,
                FirmwareVersion.Model.GPS, false, "", bootloaderByte);
    }

    @Test
    public void parsesAndOrdersZipFileNames() {
        FirmwareVersion fw = zip("Club02_11_03_HW2_V0A_E_P_SD_7F.zip");
        assertEquals(2 * 65536 + 11 * 256 + 3, fw.getVersionCode());
        assertEquals("2.11.3", fw.getVersionString());
        assertEquals(2, fw.getHardwareVersion());
        assertEquals(10, fw.getSpeechICVersion());
        assertTrue(fw.isEnglish());
        assertEquals(FirmwareVersion.Model.P, fw.getModel());
        assertEquals("Club", fw.getCustomPrefix());
        assertEquals(Byte.valueOf((byte) 0x7F), fw.getBootloaderAddressByte());
        assertEquals("Club02_11_03_HW2_V0A_E_P_SD_7F.zip", fw.toZipFileName());
        assertNull(zip("readme.txt"));

        assertTrue(zip("02_11_00_HW2_V00.zip").compareTo(zip("02_11_03_HW2_V00.zip")) < 0);
        assertTrue(zip("02_11_03_HW2_V00.zip").compareTo(zip("X02_11_03_HW2_V00.zip")) < 0);
        assertEquals(2 * 65536 + 10 * 256 + 3, FirmwareVersionManagerKt.firmwareVersionCode("2.10.3"));
    }

    @Test
    public void suggestsTheUpdateForTheDevice() throws Exception {
        ArrayList<FirmwareVersion> available = new ArrayList<>();
        for (String name : new String[]{"02_10_09_HW2_V00.zip", "02_11_00_HW2_V00_SD_7F.zip", "02_11_00_HW2_V00_SD_3F.zip",
                "02_11_02_HW2_V00.zip", "02_12_00_HW3_V00.zip", "Club02_12_01_HW2_V00.zip", "02_11_04_HW2_V00_E.zip"})
            available.add(zip(name));
        Field field = FirmwareVersionManager.class.getDeclaredField("availableFirmwareVersions");
        field.setAccessible(true);
        field.set(null, available);
        FirmwareVersionManager manager = FirmwareVersionManager.INSTANCE;

        // Before 2.11.0 only a soft device build for the device's bootloader address
        assertEquals("02_11_00_HW2_V00_SD_7F.zip", manager.getUpdateSuggestion(device(2, 10, 9, (byte) 0x7F), "").toZipFileName());
        // From 2.11.0 the newest build without soft device, of the same hardware, voice and model
        assertEquals("02_11_02_HW2_V00.zip", manager.getUpdateSuggestion(device(2, 11, 0, (byte) 0x7F), "").toZipFileName());
        // A custom build only for the user whose firmware code names its prefix
        assertEquals("Club02_12_01_HW2_V00.zip", manager.getUpdateSuggestion(device(2, 11, 0, (byte) 0x7F), "Club2_12_1").toZipFileName());
        // Up to date
        assertNull(manager.getUpdateSuggestion(device(2, 11, 2, (byte) 0x7F), ""));
        // Bootloader address unknown: only a build after 2.10.8 and before 2.11.0
        assertEquals("02_10_09_HW2_V00.zip", manager.getUpdateSuggestion(device(2, 10, 0, null), "").toZipFileName());
    }
}
