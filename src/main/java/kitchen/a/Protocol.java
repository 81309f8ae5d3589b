/*
 * Collects the numeric vocabulary used to talk to the heater over Bluetooth LE: program step
 * opcodes, offsets of writable, readable, calibration and limit fields, flag and error bit masks,
 * mode codes, and 16-bit service and characteristic ids. Only fromShort and toShort contain logic.
 * fromShort builds every UID_ constant during class initialisation, and toShort reads the 16-bit
 * id back out of a UUID. Every _LO constant has an _HI partner one number above it.
 */
package kitchen.a;

import java.util.UUID;

public class Protocol {

  // peripherals

  public static final int PERIPHERAL_L_FAN0 = 0;
  /**
   * The fan values run 0 to 3 and share bits with each other (3 is 1|2), while beep, light and
   * relay are single bits, 4, 8 and 0x40, so only those three can be combined with OR and tested
   * with AND without ambiguity.
   */
  public static final int PERIPHERAL_L_FAN1 = 1;
  public static final int PERIPHERAL_L_FAN2 = 2;
  public static final int PERIPHERAL_L_FAN3 = 3;
  public static final int PERIPHERAL_L_BEEP = 4;
  public static final int PERIPHERAL_L_LIGHT = 8;
  public static final int PERIPHERAL_L_RELAY = 0x40;

  // program steps

  public static final byte PRG_END = (byte) 0;                    // 0x00
  /**
   * Step opcodes are signed bytes, so anything from 0x80 up is written as a negative number, and
   * the trailing hex comment gives the unsigned form; for example, (byte) -54 is 0xCA, which is
   * 202.
   */
  public static final byte PRG_TIMER_LO = (byte) 40;              // 0x28
  public static final byte PRG_TIMER_HI = (byte) 41;              // 0x29

  /**
   * Several opcodes share their number with a command offset: PRG_POWER_LO/HI and CMD_POWER_LO/HI
   * are 34/35, the PRG_ and CMD_ timer pairs are 40/41, the temperature pairs are 42/43, and
   * PRG_MODE and CMD_MODE are 45.
   */
  public static final byte PRG_POWER_LO = (byte) 34;              // 0x22
  public static final byte PRG_POWER_HI = (byte) 35;              // 0x23

  public static final byte PRG_PERIPHSET_LO = (byte) 26;          // 0x1A
  public static final byte PRG_PERIPHSET_HI = (byte) 27;          // 0x1B
  public static final byte PRG_PERIPHRES_LO = (byte) 28;          // 0x1C
  public static final byte PRG_PERIPHRES_HI = (byte) 29;          // 0x1D

  public static final byte PRG_TEMPERATURE_LO = (byte) 42;        // 0x2A
  public static final byte PRG_TEMPERATURE_HI = (byte) 43;        // 0x2B

  public static final byte PRG_WAIT = (byte) 18;                  // 0x12
  /**
   * These three are mode codes cast to a byte: 0xCA is MODE_WAITTIME (202), 0xCE is MODE_WAITLOAD
   * (206) and 0xC9 is MODE_WAITNEXT (201). Comparing one with an int mode needs & 0xFF first,
   * because (byte) 202 widens to -54.
   */
  public static final byte PRG_WAIT_TIME = (byte) -54;            // 0xCA
  public static final byte PRG_WAIT_LOAD = (byte) -50;            // 0xCE
  public static final byte PRG_WAIT_NEXT = (byte) -55;            // 0xC9

  public static final byte PRG_WAITTIMER_LO = (byte) 20;          // 0x14
  public static final byte PRG_WAITTIMER_HI = (byte) 21;          // 0x15

  public static final byte PRG_WAITTEMPERATURE_LO = (byte) 22;    // 0x16
  public static final byte PRG_WAITTEMPERATURE_HI = (byte) 23;    // 0x17

  public static final byte PRG_WAITRELTEMP_LO = (byte) 16;        // 0x10
  public static final byte PRG_WAITRELTEMP_HI = (byte) 17;        // 0x11

  public static final byte PRG_MODE = (byte) 45;                  // 0x2D
  public static final byte PRG_ON = (byte) 24;                    // 0x18
  public static final byte PRG_IF = (byte) 25;                    // 0x19

  /**
   * Masked to unsigned, 0x82/0x83 are 130/131, the same numbers as RSP_PROMPT_LO/HI.
   */
  public static final byte PRG_PROMPT_LO = (byte) -126;           // 0x82
  public static final byte PRG_PROMPT_HI = (byte) -125;           // 0x83

  // writeable characteristics offsets

  public static final int CMD_POWER_LO = 34;
  /**
   * The writable offsets fill 34 to 49 with no gap. CMD_ERRCODE_OFF and CMD_ERRCODE_ON are two
   * separate offsets, not two values of one field.
   */
  public static final int CMD_POWER_HI = 35;
  public static final int CMD_PERIPHERAL_LO = 36;
  public static final int CMD_PERIPHERAL_HI = 37;
  public static final int CMD_LOADTEST = 38;
  public static final int CMD_LIGHT = 39;
  public static final int CMD_TIMER_LO = 40;
  public static final int CMD_TIMER_HI = 41;
  public static final int CMD_TEMPERATURE_LO = 42;
  public static final int CMD_TEMPERATURE_HI = 43;

  public static final int CMD_ID = 44;
  public static final int CMD_MODE = 45;
  public static final int CMD_STEP_LO = 46;
  public static final int CMD_STEP_HI = 47;
  public static final int CMD_ERRCODE_OFF = 48;
  public static final int CMD_ERRCODE_ON = 49;

  // readable characteristics offsets

  public static final int RSP_GUESS_LO = 132;
  /**
   * The readable offsets are listed out of numeric order and span 98 to 139, so they do not
   * overlap the writable range 34–49, the calibration range 50–63 or the limit range 66–77.
   */
  public static final int RSP_GUESS_HI = 133;

  public static final int RSP_PROMPT_LO = 130;
  public static final int RSP_PROMPT_HI = 131;

  public static final int RSP_LOADTEST = 106;
  public static final int RSP_ERRCODE = 99;
  public static final int RSP_ERRMASK = 98;
  public static final int RSP_VOLTAGE_LO = 100;
  public static final int RSP_VOLTAGE_HI = 101;
  public static final int RSP_CURRENT_LO = 102;
  public static final int RSP_CURRENT_HI = 103;
  public static final int RSP_TEMPERATURE_LO = 104;
  public static final int RSP_TEMPERATURE_HI = 105;
  public static final int RSP_POWER_LO = 128;
  public static final int RSP_POWER_HI = 129;

  public static final int RSP_TOPOLOGY = 116;
  public static final int RSP_WEIGHT_LO = 134;
  public static final int RSP_WEIGHT_HI = 135;
  public static final int RSP_HARDWARE_LO = 136;
  public static final int RSP_HARDWARE_HI = 137;
  /**
   * RSP_FLAGS_OLD is a single offset, 107, apart from the 16-bit RSP_FLAGS_LO/HI pair at 138/139.
   */
  public static final int RSP_FLAGS_OLD = 107;
  public static final int RSP_FLAGS_LO = 138;
  public static final int RSP_FLAGS_HI = 139;

  public static final int RSP_CLOCK_LO = 110;
  public static final int RSP_ENERGY_LO = 122;
  public static final int RSP_ENERGY_HI = 123;
  public static final int RSP_RESERVED2 = 124;
  public static final int RSP_BUTTON = 126;
  public static final int RSP_KNOB = 127;

  public static final int RSP_TEMPENV_LO = 120;
  public static final int RSP_TEMPENV_HI = 121;

  public static final int RSP_TEMPSINK_LO = 108;
  public static final int RSP_TEMPSINK_HI = 109;
  public static final int RSP_TEMPCOIL_LO = 114;
  public static final int RSP_TEMPCOIL_HI = 115;
  public static final int RSP_CLOCK_HI = 111;
  public static final int RSP_PULSE_LO = 112;
  public static final int RSP_PULSE_HI = 113;

  public static final int RSP_BOOT = 117;
  public static final int RSP_PREVMODE = 118;

  // calibration

  public static final int CLB_CURBASE_LO = 50;
  /**
   * The calibration offsets are seven consecutive LO/HI pairs from 50 to 63 with no gaps.
   */
  public static final int CLB_CURBASE_HI = 51;
  public static final int CLB_CURFACT_LO = 52;
  public static final int CLB_CURFACT_HI = 53;
  public static final int CLB_VOLBASE_LO = 54;
  public static final int CLB_VOLBASE_HI = 55;
  public static final int CLB_VOLFACT_LO = 56;
  public static final int CLB_VOLFACT_HI = 57;
  public static final int CLB_TEMPBASE_LO = 58;
  public static final int CLB_TEMPBASE_HI = 59;
  public static final int CLB_TEMPFACT_LO = 60;
  public static final int CLB_TEMPFACT_HI = 61;
  public static final int CLB_VALUE_LO = 62;
  public static final int CLB_VALUE_HI = 63;

  // limits

  public static final int LMT_PULSE_LO = 72;
  /**
   * The limit pairs are declared out of numeric order. By number, LMT_CURRENT comes first at
   * 68/69, then LMT_POWER 70/71, LMT_PULSE 72/73, LMT_TEMPSINK 74/75 and LMT_VOLTAGE 76/77.
   */
  public static final int LMT_PULSE_HI = 73;
  public static final int LMT_TEMPSINK_LO = 74;
  public static final int LMT_TEMPSINK_HI = 75;
  public static final int LMT_VOLTAGE_LO = 76;
  public static final int LMT_VOLTAGE_HI = 77;
  public static final int LMT_CURRENT_LO = 68;
  public static final int LMT_CURRENT_HI = 69;
  public static final int LMT_POWER_LO = 70;
  public static final int LMT_POWER_HI = 71;

  public static final int LMT_RSPLENGTH = 66;

  public static final int RESERVED_A = 65;

  /**
   * Each flag mask is one bit, so masks can be OR-ed together; 0x08 is not among them. For
   * example, FLAGS_KEEP | FLAGS_REMOTE is 0x81.
   */
  public static final int FLAGS_KEEP = 1;
  public static final int FLAGS_BOILING = 2;
  public static final int FLAGS_DRIED = 4;
  public static final int FLAGS_LOAD = 0x10;
  public static final int FLAGS_UNLOAD = 0x20;
  public static final int FLAGS_LOUD = 0x40;
  public static final int FLAGS_REMOTE = 0x80;

  /**
   * MODE_L_0 is 2, the same value as MODE_TEMPERATURE, while MODE_L_1 to MODE_L_9 run from 113 to
   * 121. A switch over mode values cannot have both MODE_L_0 and MODE_TEMPERATURE as case labels.
   */
  public static final int MODE_L_0 = 2;
  public static final int MODE_L_1 = 113;
  public static final int MODE_L_2 = 114;
  public static final int MODE_L_3 = 115;
  public static final int MODE_L_4 = 116;
  public static final int MODE_L_5 = 117;
  public static final int MODE_L_6 = 118;
  public static final int MODE_L_7 = 119;
  public static final int MODE_L_8 = 120;
  public static final int MODE_L_9 = 121;
  public static final int MODE_POWER = 1;
  public static final int MODE_TEMPERATURE = 2;
  public static final int MODE_TEST = 127;
  /**
   * Values from 128 upward do not fit a signed byte, so a mode taken from a byte array must be
   * masked with & 0xFF before it is compared with these; for example, MODE_STANDBY (254) arrives
   * as -2.
   */
  public static final int MODE_UPGRADE = 128;
  public static final int MODE_RESET = 129;
  public static final int MODE_PAIRING = 132;
  public static final int MODE_SLAVE = 131;
  public static final int MODE_SILENT = 135;
  public static final int MODE_REMOTE = 136;
  public static final int MODE_LOCAL = 137;
  public static final int MODE_STANDBY = 254;
  public static final int MODE_REBOOT = 255;
  public static final int MODE_PLAY = 192;
  public static final int MODE_PREP = 193;
  public static final int MODE_WAIT = 196;
  public static final int MODE_WAITRESUME = 197;
  public static final int MODE_WAITCONNECT = 198;
  public static final int MODE_WAITDISCONN = 199;
  public static final int MODE_WAITNEXT = 201;
  public static final int MODE_WAITTIME = 202;
  public static final int MODE_WAITTHERMEL = 203;
  public static final int MODE_WAITBOILINGING = 204;
  public static final int MODE_WAITDRIED = 205;
  public static final int MODE_WAITLOAD = 206;
  public static final int MODE_WAITUNLOAD = 207;
  public static final int MODE_WAITPROG = 208;
  public static final int MODE_VCALIBRATE = 138;

  /**
   * These are 10 and 60, and no other mode constant lies between them.
   */
  public static final int MODE_APPMIN = 10;
  public static final int MODE_APPMAX = 60;
  public static final int MODE_69_RETURN = 0;

  public static final int MODE_LOUD = 134;

  /**
   * The WAIT_ names hold exactly the MODE_WAIT values, the contiguous run 201 to 208, so either
   * name can be used for the same code.
   */
  public static final int WAIT_NEXT = MODE_WAITNEXT;
  public static final int WAIT_TIME = MODE_WAITTIME;
  public static final int WAIT_TEMPERATURE = MODE_WAITTHERMEL;
  public static final int WAIT_BOILING = MODE_WAITBOILINGING;
  public static final int WAIT_DRIED = MODE_WAITDRIED;
  public static final int WAIT_LOAD = MODE_WAITLOAD;
  public static final int WAIT_UNLOAD = MODE_WAITUNLOAD;
  public static final int WAIT_PROG = MODE_WAITPROG;

  public static final int LOB_PROGRAM = 0x58;
  public static final int LOB_FIRMWARE = 0x5E;
  /**
   * LOB_PROGID is the only byte-typed LOB_ constant; the others are int. All of them lie between
   * 0x52 and 0x5F.
   */
  public static final byte LOB_PROGID = 0x59;
  public static final int LOB_DEFAULTS = 0x52;
  public static final int LOB_ADC = 0x53;
  public static final int LOB_LEVEL = 0x54;
  public static final int LOB_LOG = 0x5F;

  public static final int ERRCODE_SCAN = 6;
  public static final int ERRCODE_TIMEOUT = 8;

  /**
   * Each of the eight error-mask values takes one bit, together covering 0x01 to 0x80, so every
   * bit of a read mask byte can be tested with AND.
   */
  public static final int ERRMASK_REBOOT = 0x01;
  public static final int ERRMASK_POWER = 0x02;
  public static final int ERRMASK_INIT = 0x04;
  public static final int ERRMASK_CORD = 0x08;
  public static final int ERRMASK_TEMPERATURE = 0x10;
  public static final int ERRMASK_COMMAND = 0x40;
  public static final int ERRMASK_LOADLESS = 0x20;
  public static final int ERRMASK_RF = 0x80;

  // services & characteristics

  public static final short ID_HEATER = 0x00;
  /**
   * Ids 0 to 2 belong to the heater's own services. The others are Bluetooth assigned numbers: the
   * Generic Access service, the Device Information service, the Client Characteristic
   * Configuration descriptor, and the device name, serial number, hardware, software and firmware
   * revision characteristics.
   */
  public static final short ID_DOWNLOAD = 0x01;
  public static final short ID_UPLOAD = 0x02;

  public static final short ID_SERVER = 0x1800;
  public static final short ID_DEVINFO = 0x180A;
  public static final short ID_CCCD = 0x2902;

  public static final short ID_NAME = 0x2A00;
  public static final short ID_SNUMBER = 0x2A25;
  public static final short ID_HDWRE = 0x2A27;
  public static final short ID_SFWRE = 0x2A28;
  public static final short ID_FMWRE = 0x2A26;

  /**
   * These are computed by fromShort when the class initialises. The ID_ values they use are
   * compile-time constants, so declaration order does not affect them.
   */
  public static final UUID UID_HEATER = fromShort(ID_HEATER);
  public static final UUID UID_DOWNLOAD = fromShort(ID_DOWNLOAD);
  public static final UUID UID_UPLOAD = fromShort(ID_UPLOAD);
  public static final UUID UID_SERVER = fromShort(ID_SERVER);
  public static final UUID UID_DEVINFO = fromShort(ID_DEVINFO);

  public static final UUID UID_CCCD = fromShort(ID_CCCD);

  public static final UUID UID_NAME = fromShort(ID_NAME);
  public static final UUID UID_SNUMBER = fromShort(ID_SNUMBER);
  public static final UUID UID_HDWRE = fromShort(ID_HDWRE);
  public static final UUID UID_SFWRE = fromShort(ID_SFWRE);
  public static final UUID UID_FMWRE = fromShort(ID_FMWRE);

  // functions

  public static UUID fromShort(short key) {
    UUID uuid;
    // Only id 0 gets a fixed 128-bit UUID of its own. Every other id, including 1 and 2, takes the
    // base-UUID branch.
    if (key == ID_HEATER)
      uuid = new UUID(1664173033L, -5771265598750478450L);
    else {
      // 16-bit id placed on the Bluetooth base UUID
      long id = key;
      long lo = 0x800000805F9B34FBL;
      // For example, 0x2902 gives most significant bits 0x0000290200001000, which is the UUID
      // 00002902-0000-1000-8000-00805f9b34fb.
      uuid = new UUID(id << 32 | 0x1000L, lo);
    }
    return uuid;
  }

  public static short toShort(UUID uuid) {
    // The arithmetic shift followed by the short cast keeps bits 32 to 47. For a UUID from
    // fromShort's base branch this returns the original id, so 00002a00-… gives 0x2A00. All other
    // bits are ignored, so different UUIDs can yield the same short.
    long longKey = (uuid.getMostSignificantBits() >> 32);
    return (short) longKey;
  }

}
