/*
 * Answers air-conditioning group queries and updates from tables held in memory, and declares
 * native methods that reach unit and system data through JNI. SetGroupInfo writes per-group values
 * into the GroupInfoEcZero array. GetGroupInfo types 98 and 99 copy those values back into a
 * caller's byte buffer for controller 0, then overwrite fixed bytes chosen by group-number band.
 * GetGroupInfo and SetGroupInfo are static synchronized on the class, so their reads and writes of
 * that shared array are serialized. TagMsgSend keeps calling MnetSetCommand, pausing one second
 * after each failure, until the call returns MSG_OK.
 */
package belvinor.apportion.system;

import java.util.Hashtable;

/**
 * MNETドライバI/F用クラス(現状では、TAGSBCのJNIを呼ぶための箱のみ)
 * 
 *
 */
public class MnetDriver {

	/**
	 * MNET用コマンド抽象のためのまやかしメソッド
	 */
	public static synchronized int MnetSetCommand(int mode, byte[] value) {
		// Always returns 0, which equals MSG_OK, so TagMsgSend leaves its loop after the first
		// call.
		return 0;
	}

	/**
	 * JNIを使用して、Unit情報を取得する
	 */
	public static synchronized native int GetUnitInfo(int nEcNo, int nUnitNo, int nInfo, byte[] pValue);

	/**
	 * JNIを使用して、システム情報を取得する
	 */
	public static synchronized native int GetSystemInfo(int nInfo, byte[] pValue);
	
	/**
	 * JNIを使用して、システム情報を設定する
	 */
	public static synchronized native int SetSystemInfo(int nInfo, byte[] pValue);

	/**
	 * JNIを使用して、A/E Converter電力をを取得する
	 */
	public static synchronized native int GetAESystemInfo(int nInfo, int nEcNo, byte[] unit);
	
	// グローバルデータ容器ダミーデータ
	// key : GroupNo
	private static final Hashtable g_data = new Hashtable() {
		{
			// Runs once when the class loads and fills keys 2 through 49, one entry per group.
			// Groups 1 and 50 get no entry, so a GetGroupInfo type 1 lookup for them finds null
			// and returns 0.
			for (int count=1; count<=50; count++) {
				// Each value is one row of two bytes: 0x1f, then the group number as a byte. Group
				// 7, for example, maps to {0x1f, 7}.
				if (count != 1 && count != 50)
				put(new Integer(count) , new byte[][] {{0x1f , (byte)count}});

			}
		}
	};

	/**
	 * Per-group state that SetGroupInfo writes and GetGroupInfo types 98 and 99 read back. The
	 * array setters keep the reference they are given and do not copy it.
	 */
	private static class GroupInfo {
		
		/**
		 * The byte fields start at zero. initGroupInfoZero overwrites them for groups 1 through
		 * 50, so only slot 0 keeps these defaults.
		 */
		private byte Drive = 0;
		private byte Mode = 0;
		private byte AirDirection = 0;
		private byte AirSpeed = 0;
		private byte Remocon = 0;
		private byte DriveItem = 0;
		private byte ModeItem = 0;
		private byte TempItem = 0;
		private byte FilterSignItem = 0;
		/**
		 * Holds nine bytes when set by initGroupInfoZero or by SetGroupInfo type 32. GetGroupInfo
		 * copies them into stateInfo[32] through stateInfo[40]. It stays null in slot 0.
		 */
		private byte[] TempRangeLimit;
		/**
		 * A two-byte pair that GetGroupInfo copies into stateInfo[3] and stateInfo[4].
		 * SetGroupInfo type 4 replaces it.
		 */
		private byte[] SetTemp;
		
		/**
		 * SetTemp1 through SetTemp5 are two-byte pairs read into stateInfo 83/84, 85/86, 87/88,
		 * 89/90 and 91/92. The SetGroupInfo type codes 83, 85, 87, 89 and 91 match the first index
		 * of each pair.
		 */
		private byte[] SetTemp1;
		private byte[] SetTemp2;
		private byte[] SetTemp3;
		private byte[] SetTemp4;
		private byte[] SetTemp5;
		private byte HoldState = 0;
		
		public GroupInfo() {
		}
		
		public byte getDrive() {
			return Drive;
		}
		public byte getMode() {
			return Mode;
		}
		/**
		 * Reads the AirDirection field. GetGroupInfo puts it in stateInfo[7].
		 */
		public byte getAireDirection() {
			return AirDirection;
		}
		public byte getAirSpeed() {
			return AirSpeed;
		}
		public byte getRemocon() {
			return Remocon;
		}
		public byte getDriveItem() {
			return DriveItem;
		}
		public byte getModeItem() {
			return ModeItem;
		}
		public byte getTempItem() {
			return TempItem;
		}
		public byte getFilterSignItem() {
			return FilterSignItem;
		}
		public byte[] getTempRangeLimit() {
			return TempRangeLimit;
		}
		public byte[] getSetTemp() {
			return SetTemp;
		}
		
		public byte[] getSetTemp1() {
			return SetTemp1;
		}
		public byte[] getSetTemp2() {
			return SetTemp2;
		}
		public byte[] getSetTemp3() {
			return SetTemp3;
		}		
		public byte[] getSetTemp4() {
			return SetTemp4;
		}		
		public byte[] getSetTemp5() {
			return SetTemp5;
		}
		
		public byte getHoldState() {
			return HoldState;
		}
		public void setDrive(byte drive) {
			Drive = drive;
		}
		public void setMode(byte mode) {
			Mode = mode;
		}
		public void setAirDirection(byte direction) {
			AirDirection = direction;
		}
		public void setAirSpeed(byte speed) {
			AirSpeed = speed;
		}
		public void setRemocon(byte remocon) {
			Remocon = remocon;
		}
		public void setDriveItem(byte driveItem) {
			DriveItem = driveItem;
		}
		public void setModeItem(byte modeItem) {
			ModeItem = modeItem;
		}
		public void setTempItem(byte tempItem) {
			TempItem = tempItem;
		}
		public void setFilterSignItem(byte filterItem) {
			FilterSignItem = filterItem;
		}
		public void setTempRangeLimit(byte[] range) {
			TempRangeLimit = range;
		}
		public void setSetTemp(byte[] settemp) {
			SetTemp = settemp;
		}
		public void setSetTemp1(byte[] settemp1) {
			SetTemp1 = settemp1;
		}
		public void setSetTemp2(byte[] settemp2) {
			SetTemp2 = settemp2;
		}
		public void setSetTemp3(byte[] settemp3) {
			SetTemp3 = settemp3;
		}
		public void setSetTemp4(byte[] settemp4) {
			SetTemp4 = settemp4;
		}
		public void setSetTemp5(byte[] settemp5) {
			SetTemp5 = settemp5;
		}
		
		public void setHoldState(byte state) {
			HoldState = state;
		}
	}
	
	/**
	 * Indexed directly by group number and built once when the class initializes. GetGroupInfo
	 * reads it only for nEcNo 0, but SetGroupInfo writes it whatever nEcNo it is given.
	 */
	private static GroupInfo[] GroupInfoEcZero = initGroupInfoZero();
	
	// builds the dummy state of groups 1..50 (index 0 is unused)
	private static GroupInfo[] initGroupInfoZero() {

        // Uses 51 slots so groups 1 through 50 index without an offset. Slot 0 also gets an
        // object, but its array fields stay null. A type 98 or 99 read for group 0 on controller 0
        // therefore throws at the SetTemp copy; the exception is caught, and the method returns 0.
        GroupInfo[] groupInfo = new GroupInfo[51];
        for (int i = 0; i < groupInfo.length; i++) {
        	groupInfo[i] = new GroupInfo();
        }
        // temp is scratch space: each pair setter below gets a fresh array built from its two
        // bytes, so no two groups share a pair.
        final byte[] temp = new byte[2];
        // One range array is handed to every group, so all fifty hold the same reference.
        // SetGroupInfo type 32 stores a new array, which changes only the target group.
        final byte[] range = new byte[9];
        int loop = 1;
        
        while (loop <= 50) {
        	groupInfo[loop].setDrive((byte)1);
        	int modeVal = 0;
			// Groups 2 through 9 get mode 2. Every other group gets mode 1, because the 10 to 18
			// case and the default both give 1. So group 5 gets 2, and groups 12 and 19 get 1.
			switch (loop) {
        	case 10:
        	case 11:
        	case 12:
        	case 13:
        	case 14:
        	case 15:
        	case 16:
        	case 17:
        	case 18:
        		modeVal = 1;
        		break;
        	case 2:
        	case 3:
        	case 4:
        	case 5:
        	case 6:
        	case 7:
        	case 8:
        	case 9:
        		modeVal = 2;
        		break;
        	default:
        		modeVal = 1;
        	}
        	groupInfo[loop].setMode((byte)modeVal);
        	
        	groupInfo[loop].setAirDirection((byte)1);
        	groupInfo[loop].setAirSpeed((byte)2);
        	groupInfo[loop].setRemocon((byte)0);
        	groupInfo[loop].setDriveItem((byte)0);
        	groupInfo[loop].setModeItem((byte)0);
        	groupInfo[loop].setTempItem((byte)0);
        	groupInfo[loop].setFilterSignItem((byte)0);
        	// The same nine values are written on every pass, into the one shared array.
        	range[0] = 19;
        	range[1] = 28;
        	range[2] = 30;
        	 
        	range[3] = 17;
        	range[4] = 19;
        	range[5] = 28;
        	 
        	range[6] = 0;
        	range[7] = 0;
        	range[8] = 0;
        	groupInfo[loop].setTempRangeLimit(range);
        	temp[0] = 24;
        	temp[1] = 0;
        	
        	// A new array built from temp, so later writes to temp do not change the stored set
        	// temperature.
        	groupInfo[loop].setSetTemp(new byte[]{temp[0], temp[1]});
        	if (loop == 19) {
        		temp[0] = 40;
            	temp[1] = 0;
        	}
        	// SetTemp1 through SetTemp5 get the same pairs for every group.
        	temp[0] = 1;
        	temp[1] = 4;
        	groupInfo[loop].setSetTemp1(new byte[]{temp[0], temp[1]});
        	temp[0] = 0;
        	temp[1] = -46;
        	groupInfo[loop].setSetTemp2(new byte[]{temp[0], temp[1]});
        	temp[0] = 0;
        	temp[1] = -26;
        	groupInfo[loop].setSetTemp3(new byte[]{temp[0], temp[1]});
        	temp[0] = 1;
        	temp[1] = 34;
        	groupInfo[loop].setSetTemp4(new byte[]{temp[0], temp[1]});
        	temp[0] = 0;
        	temp[1] = -66;
        	groupInfo[loop].setSetTemp5(new byte[]{temp[0], temp[1]});
        	groupInfo[loop].setHoldState((byte)0);
        	loop++;
        }
        return groupInfo;
    }
	
	// gets group info
	public synchronized static int GetGroupInfo(int nEcNo, int nGroup, int type, byte[] pValue) {
		// Stays 0 when type 1 finds no entry or a RuntimeException is thrown. Each branch sets
		// result only after its writes to pValue, so a failure returns 0 even if part of the
		// buffer was already filled.
		int result = 0;

		try {
			
			switch (type) {
				case 1:
					// copies the dummy data of the group; returns the number of bytes copied
					final byte[][] bytes = (byte[][]) g_data.get(new Integer(nGroup));
					// Null for groups 1 and 50 and for any number outside 2 to 49. The method then
					// breaks out with result 0 and writes nothing.
					if (bytes == null)
						break;
					// pValue must hold every byte of the stored rows, two in total here. A shorter
					// buffer throws ArrayIndexOutOfBoundsException, which the catch below handles,
					// and the method returns 0.
					final byte[] tempValue = pValue;
					int count = 0;

					for (int i = 0; i < bytes.length; i++) {
						for (int j = 0; j < bytes[i].length; j++) {
							tempValue[count] = bytes[i][j];
							count++;
						}
					}
					// Returns the number of bytes copied. For group 7 the buffer starts {0x1f, 7}
					// and the result is 2.
					result = count;
			
					break;
					
				case 5:
					// After the fall-through the caller sees {2, 44} in the first two bytes and a
					// result of 1. The buffer needs at least two bytes.
					final byte[] errorCount = pValue;
					errorCount[0] = 1;
					errorCount[1] = 44;
					// falls through: the first byte is overwritten below
					
				case 94:
					final byte[] status = pValue;
					status[0] = 2;
					result = 1;
					break;
					
				case 95:
					// Writes only the first byte.
					final byte[] countInfo = pValue;
					countInfo[0] = 1;
					result = 1;
					break;
					
				case 96:
					// Needs at least two bytes, and returns 1 after writing them.
					final byte[] sizeInfo = pValue;
					sizeInfo[0] = 0;
					sizeInfo[1] = 25;
					result = 1;
					break;
					
				case 98:
				case 99:
					// The buffer must hold at least 138 bytes, because index 137 is written on
					// some paths. Bytes 0 and 17 are set for every group and controller before any
					// group check.
					final byte[] stateInfo = pValue;
					stateInfo[0] = 1;
					stateInfo[17] = 31;
					// Only controller 0 takes values from GroupInfoEcZero, and then overrides some
					// bytes for groups 1 to 4, 5 to 16 and 19. Other controllers get fixed bytes
					// alone, and nothing set through SetGroupInfo shows up for them.
					if (nEcNo == 0){
						final byte[] temp = new byte[2];
						final byte[] range = new byte[9];
						// nGroup must lie between 0 and 50. Any other value throws before result
						// is set, so the caller gets 0 with bytes 0 and 17 already written.
						stateInfo[1] = GroupInfoEcZero[nGroup].getDrive();
						stateInfo[2] = GroupInfoEcZero[nGroup].getMode();
						final byte[] setTemp = GroupInfoEcZero[nGroup].getSetTemp();
						stateInfo[3] = setTemp[0];
						stateInfo[4] = setTemp[1];
						stateInfo[7] = GroupInfoEcZero[nGroup].getAireDirection();
						stateInfo[8] = GroupInfoEcZero[nGroup].getAirSpeed();
						stateInfo[9] = GroupInfoEcZero[nGroup].getRemocon();
						stateInfo[10] = GroupInfoEcZero[nGroup].getDriveItem();
						stateInfo[11] = GroupInfoEcZero[nGroup].getModeItem();
						stateInfo[12] = GroupInfoEcZero[nGroup].getTempItem();
						stateInfo[13] = GroupInfoEcZero[nGroup].getFilterSignItem();
						final byte[] tempRangeLimit = GroupInfoEcZero[nGroup].getTempRangeLimit();
						stateInfo[32] = tempRangeLimit[0];
						stateInfo[33] = tempRangeLimit[1];
						stateInfo[34] = tempRangeLimit[2];
						stateInfo[35] = tempRangeLimit[3];
						stateInfo[36] = tempRangeLimit[4];
						stateInfo[37] = tempRangeLimit[5];
						stateInfo[38] = tempRangeLimit[6];
						stateInfo[39] = tempRangeLimit[7];
						stateInfo[40] = tempRangeLimit[8];
						final byte[] setTemp1 = GroupInfoEcZero[nGroup].getSetTemp1();
						stateInfo[83] = setTemp1[0];
						stateInfo[84] = setTemp1[1];
						final byte[] setTemp2 = GroupInfoEcZero[nGroup].getSetTemp2();
						stateInfo[85] = setTemp2[0];
						stateInfo[86] = setTemp2[1];
						final byte[] setTemp3 = GroupInfoEcZero[nGroup].getSetTemp3();
						stateInfo[87] = setTemp3[0];
						stateInfo[88] = setTemp3[1];
						final byte[] setTemp4 = GroupInfoEcZero[nGroup].getSetTemp4();
						stateInfo[89] = setTemp4[0];
						stateInfo[90] = setTemp4[1];
						final byte[] setTemp5 = GroupInfoEcZero[nGroup].getSetTemp5();
						stateInfo[91] = setTemp5[0];
						stateInfo[92] = setTemp5[1];
						stateInfo[137] = GroupInfoEcZero[nGroup].getHoldState();
						// These writes come after the copy from stored state, so for groups 1 to 4
						// they replace stored drive, mode, set temperature, air direction and the
						// SetTemp1 and SetTemp2 bytes. A SetGroupInfo change to those values is
						// therefore not visible for these groups.
						if ((nGroup >= 1) && (nGroup <= 4)) {
							
							stateInfo[1] = 1;
							stateInfo[2] = 1;
							stateInfo[3] = 25;
							stateInfo[4] = 5;
							stateInfo[5] = 0;
							stateInfo[6] = 90;
							stateInfo[7] = 2;
							stateInfo[22] = 1;
							stateInfo[23] = 1;
							stateInfo[24] = 1;
							stateInfo[44] = 1;
							stateInfo[83] = 1;
							stateInfo[84] = 39;
							stateInfo[85] = 0;
							stateInfo[86] = -91;
							stateInfo[104] = 0;
							stateInfo[105] = -66;
							stateInfo[106] = 1;
							stateInfo[107] = 44;
							stateInfo[108] = 0;
							stateInfo[109] = -66;
							stateInfo[110] = 1;
							stateInfo[111] = 24;
							stateInfo[112] = 0;
							stateInfo[113] = 120;
							stateInfo[114] = 1;
							stateInfo[115] = 24;
							stateInfo[129] = 2;
							stateInfo[130] = 1;
							stateInfo[131] = 0;
							stateInfo[132] = 50;
							
						} else if ((nGroup >= 5) && (nGroup <= 16)) {
							
							// Groups 5 to 16 keep their stored drive, mode and set temperature,
							// but air direction in byte 7 is always reported as 2.
							stateInfo[7] = 2;
							stateInfo[21] = 1;
							stateInfo[22] = 1;
							stateInfo[23] = 1;
							stateInfo[24] = 1;
							stateInfo[25] = 3;
							stateInfo[26] = 1;
							stateInfo[27] = 1;
							stateInfo[28] = 1;
							stateInfo[29] = 1;
							stateInfo[30] = 1;
							stateInfo[31] = 1;
							stateInfo[44] = 1;
							stateInfo[126] = 0;
							
							stateInfo[5] = 0;
							stateInfo[6] = -16;

							stateInfo[104] = 0;
							stateInfo[105] = -66;
							stateInfo[106] = 1;
							stateInfo[107] = 44;

							stateInfo[108] = 0;
							stateInfo[109] = -66;
							stateInfo[110] = 1;
							stateInfo[111] = 24;

							stateInfo[112] = 0;
							stateInfo[113] = -86;
							stateInfo[114] = 1;
							stateInfo[115] = 24;

							stateInfo[128] = 0;
							stateInfo[129] = 0;

							stateInfo[130] = 1;
							stateInfo[131] = 0;
							stateInfo[132] = 25;

						} else if (nGroup == 19) {

							// For group 19, byte 17 is reported as 54 instead of the 31 written
							// above.
							stateInfo[17] = 54;

							stateInfo[5] = 1;
							stateInfo[6] = 44;
							
							stateInfo[53] = 1;
							stateInfo[54] = 0;
							stateInfo[55] = 1;
							stateInfo[56] = 1;
							stateInfo[57] = 1;
							
						}	
					} else {
						// On any controller other than 0, groups outside 2 to 4, 5 to 16 and 19
						// (group 1 or 20, for example) get only byte 0 = 1 and byte 17 = 31. Every
						// other byte keeps what the caller had in the buffer.
						if ((nGroup >= 2) && (nGroup <= 4)) {
							
							stateInfo[1] = 1;

							if (nGroup == 2) {
								stateInfo[2] = 2;
							} else {
								stateInfo[2] = 2;
							}

							stateInfo[3] = 22;
							stateInfo[4] = 5;

							stateInfo[5] = 0;
							stateInfo[6] = -16;
							stateInfo[7] = 2;
							stateInfo[22] = 1;
							stateInfo[23] = 1;
							stateInfo[24] = 1;
							stateInfo[44] = 1;
							stateInfo[129] = 0;

							stateInfo[104] = 0;
							stateInfo[105] = -66;
							stateInfo[106] = 1;
							stateInfo[107] = 44;

							stateInfo[108] = 0;
							stateInfo[109] = -66;
							stateInfo[110] = 1;
							stateInfo[111] = 24;

							stateInfo[112] = 0;
							stateInfo[113] = -86;
							stateInfo[114] = 1;
							stateInfo[115] = 24;

							stateInfo[131] = 0;
							stateInfo[132] = 25;
							
						} else if ((nGroup >= 5) && (nGroup <= 16)) {
							
							stateInfo[1] = 1;
							stateInfo[7] = 2;
							stateInfo[21] = 1;
							stateInfo[22] = 1;
							stateInfo[23] = 1;
							stateInfo[24] = 1;
							stateInfo[25] = 3;
							stateInfo[26] = 1;
							stateInfo[27] = 1;
							stateInfo[28] = 1;
							stateInfo[29] = 1;
							stateInfo[30] = 1;
							stateInfo[31] = 1;
							stateInfo[44] = 1;
							stateInfo[126] = 0;

							// This chain gives mode 2 to groups 5 through 9 and mode 1 to groups
							// 10 through 16.
							if (nGroup == 5) {
								stateInfo[2] = (byte)2;
							} else if (nGroup == 6) {
								stateInfo[2] = (byte)2;
							} else if (nGroup == 7) {
								stateInfo[2] = (byte)2;
							} else if (nGroup == 8) {
								stateInfo[2] = (byte)2;
							} else if (nGroup == 9) {
								stateInfo[2] = (byte)2;
							} else if (nGroup == 10) {
								stateInfo[2] = (byte)1;
							} else if (nGroup == 11) {
								stateInfo[2] = (byte)1;
							} else if (nGroup == 12) {
								stateInfo[2] = (byte)1;
							} else if (nGroup == 13) {
								stateInfo[2] = (byte)1;
							} else {
								stateInfo[2] = (byte)1;
							}

							stateInfo[5] = 0;
							stateInfo[6] = -16;

							stateInfo[83] = 1;
							stateInfo[84] = 14;
							stateInfo[85] = 0;
							stateInfo[86] = -36;

							stateInfo[87] = 0;
							stateInfo[88] = -16;

							stateInfo[89] = 1;
							stateInfo[90] = 24;
							stateInfo[91] = 0;
							stateInfo[92] = -66;

							stateInfo[104] = 0;
							stateInfo[105] = -66;
							stateInfo[112] = 0;
							stateInfo[113] = -86;
							stateInfo[106] = 1;
							stateInfo[107] = 44;
							stateInfo[114] = 1;
							stateInfo[115] = 24;
							

							// Group 11 replaces the eight bytes at 104 to 107 and 112 to 115 that
							// were written just above.
							if (nGroup == 11) {
								stateInfo[104] = 0;
								stateInfo[105] = -71;
								stateInfo[112] = 0;
								stateInfo[113] = -91;
								stateInfo[106] = 1;
								stateInfo[107] = 49;
								stateInfo[114] = 1;
								stateInfo[115] = 29;
							}

							stateInfo[108] = 0;
							stateInfo[109] = -66;
							stateInfo[110] = 1;
							stateInfo[111] = 24;

							stateInfo[128] = 0;
							stateInfo[129] = 0;

							stateInfo[130] = 1;
							stateInfo[131] = 0;
							stateInfo[132] = 25;

							// These four groups report 45 in byte 132 instead of the 25 written
							// just above.
							if (nGroup == 6 || nGroup == 9 || nGroup == 11 || nGroup == 13) {
								stateInfo[131] = 0;
								stateInfo[132] = 45;
							}
							stateInfo[137] = 0;
							
					    } else if (nGroup == 19) {
					    	stateInfo[1] = 1;
							stateInfo[2] = (byte)0x90;
							stateInfo[3] = 40;
							stateInfo[4] = 5;

							stateInfo[5] = 1;
							stateInfo[6] = 44;
							
							stateInfo[17] = 54;
							
							stateInfo[53] = 1;
							stateInfo[54] = 0;
							stateInfo[55] = 1;
							stateInfo[56] = 1;
							stateInfo[57] = 1;
					    }
					}
					
					// Returns 1 even when the group matches none of the bands.
					result = 1;
					break;
				case 101:
					
					final byte[] linkInfo = pValue;
					
					linkInfo[0] = 1;
					
					result = 1;
					
					break;
				// Any type not listed, such as 2 or 3, zeroes the entire buffer and returns 1.
				default:
					result = 1;
					for (int i = 0; i < pValue.length; i++) {
						pValue[i] = 0;
					}
					break;
					
			}
			 
		} catch (RuntimeException e) {
			// The stack trace is printed and the error is not passed on. The caller sees only a
			// result of 0.
			e.printStackTrace();
		}
		return result;
	}

	// sets info for target Groups
	public synchronized static int SetGroupInfo(int nEcNo, int nGroup, int type, byte[] pValue) {
		// Always returns 1, unknown types included, and never reads nEcNo. There is no catch here,
		// so a group outside 0 to 50 or a short pValue throws to the caller.
		final int result = 1;
		
		switch (type) {
		
			// 'Drive
			case 2:
				// Types 2 and 51 both store pValue[0] as the drive value.
				GroupInfoEcZero[nGroup].setDrive(pValue[0]);
				break;
			// 'Drive
			case 51:
				GroupInfoEcZero[nGroup].setDrive(pValue[0]);
				break;
				
			// 'Mode
			case 3:
				GroupInfoEcZero[nGroup].setMode(pValue[0]);
				break;
				
			// 'Set Temp
			case 4:
				// Copies the two bytes into a new array, so later changes the caller makes to
				// pValue do not reach the stored state.
				final byte[] tempValueS = new byte[]{pValue[0], pValue[1]};
				GroupInfoEcZero[nGroup].setSetTemp(tempValueS);
				break;
				
			// 'Air Direction
			case 6:
				GroupInfoEcZero[nGroup].setAirDirection(pValue[0]);
				break;
				
			// 'Fan
			case 7:
				
				GroupInfoEcZero[nGroup].setAirSpeed(pValue[0]);
				break;
				
			// 'Remocon
			case 8:
				GroupInfoEcZero[nGroup].setRemocon(pValue[0]);
				break;
				
			// 'Drive Item
			case 9:
				GroupInfoEcZero[nGroup].setDriveItem(pValue[0]);
				break;
				
			// 'Mode Item
			case 10:
				GroupInfoEcZero[nGroup].setModeItem(pValue[0]);
				break;
				
			// 'Temp Item
			case 11:
				GroupInfoEcZero[nGroup].setTempItem(pValue[0]);
				break;
				
			// 'Filter sign
			case 12:
				GroupInfoEcZero[nGroup].setFilterSignItem(pValue[0]);
				break;
				
			// 'Temp Range Limit
			case 32:
				// pValue must hold at least nine bytes. The new array replaces the shared one only
				// for this group.
				final byte[] limitValue = new byte[]{pValue[0], pValue[1], pValue[2], pValue[3],
													 pValue[4], pValue[5], pValue[6], pValue[7], pValue[8]};
				GroupInfoEcZero[nGroup].setTempRangeLimit(limitValue);
				break;
				
			case 83:
				// Each pair case reads pValue[0] and pValue[1] into a new array, which
				// GetGroupInfo later returns at the index equal to the type code and the byte
				// after it.
				final byte[] tempValue1 = new byte[]{pValue[0], pValue[1]};
				GroupInfoEcZero[nGroup].setSetTemp1(tempValue1);
				break;
				
			case 85:
				final byte[] tempValue2 = new byte[]{pValue[0], pValue[1]};
				GroupInfoEcZero[nGroup].setSetTemp2(tempValue2);
				break;
				
			case 87:
				final byte[] tempValue3 = new byte[]{pValue[0], pValue[1]};
				GroupInfoEcZero[nGroup].setSetTemp3(tempValue3);
				break;
				
			case 89:
				final byte[] tempValue4 = new byte[]{pValue[0], pValue[1]};
				GroupInfoEcZero[nGroup].setSetTemp4(tempValue4);
				break;
				
			case 91:
				final byte[] tempValue5 = new byte[]{pValue[0], pValue[1]};
				GroupInfoEcZero[nGroup].setSetTemp5(tempValue5);
				break;
				
			//'Hold state
			case 101:
				// Stores the value that GetGroupInfo places in stateInfo[137]. GetGroupInfo type
				// 101 is unrelated: it writes only byte 0 of its buffer.
				GroupInfoEcZero[nGroup].setHoldState(pValue[0]);
				break;
				
			default:
				break;
		}
		
		return result;
	}

	// set info for target Units
	public synchronized static int SetUnitInfo(int nEcNo, int nUnit, int type, byte[] pValue) {
		// Ignores all arguments and always returns 0.
		final int result = 0;
		return result;
	}

	// get error info
	public synchronized static int GetErrorInfo(int nNo, byte[] pErrorInfo) {
		// pErrorInfo needs at least 14 bytes. Bytes 0 through 13 are cleared and 0 is returned,
		// whatever nNo is.
		final int result = 0;
		pErrorInfo[0] = 0;
		pErrorInfo[1] = 0;
		pErrorInfo[2] = 0;
		pErrorInfo[3] = 0;
		pErrorInfo[4] = 0;
		pErrorInfo[5] = 0;
		pErrorInfo[6] = 0;
		pErrorInfo[7] = 0;
		pErrorInfo[8] = 0;
		pErrorInfo[9] = 0;
		pErrorInfo[10] = 0;
		pErrorInfo[11] = 0;
		pErrorInfo[12] = 0;
		pErrorInfo[13] = 0;
		return result;
	}

	// get error level
	public synchronized static int GetErrorLevel(int nType, int nErrorCode, byte[] onLevel) {
		// Only nType 1 writes onLevel and returns 1. Any other type leaves onLevel unchanged and
		// returns 0.
		int result = 0;
		switch (nType) {
		case 1:
			// The ranges are tested in order, each inclusive at both ends. 6600 to 6699 gives
			// level 0, each listed range gives level 1, and anything else gives 2. For example,
			// 6650 gives 0, 4160 gives 1, 4120 gives 2, and a negative code gives 2.
			if ((6600 <= nErrorCode) && (6699 >= nErrorCode)) {

				onLevel[0] = 0;
			} else if ((300 <= nErrorCode) && (399 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((600 <= nErrorCode) && (699 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((1200 <= nErrorCode) && (1299 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((1400 <= nErrorCode) && (1499 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((1600 <= nErrorCode) && (1699 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((2200 <= nErrorCode) && (2299 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((2400 <= nErrorCode) && (2499 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((2600 <= nErrorCode) && (2699 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((3200 <= nErrorCode) && (3299 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((3400 <= nErrorCode) && (3499 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((3600 <= nErrorCode) && (3699 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((3700 <= nErrorCode) && (3799 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((4150 <= nErrorCode) && (4199 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((4300 <= nErrorCode) && (4399 >= nErrorCode)) {

				onLevel[0] = 1;
			} else if ((4500 <= nErrorCode) && (4599 >= nErrorCode)) {

				onLevel[0] = 1;
			} else {

				onLevel[0] = 2;
			}
			result = 1;
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * The value that MnetSetCommand must return for TagMsgSend to stop retrying.
	 */
	private static final int MSG_OK = 0;
	/** アドレス：送信元 */
	public static final byte SA       = 0;
	/** アドレス：送信先 */
	public static final byte DA       = 1;
	/** コマンド種別 */
	public static final byte DP       = 2;
	/** 第1引数 */
	public static final byte HD1      = 3;
	/** 第2引数 */
	public static final byte HD2      = 4;
	/** ボディー部（データ本体） */
	public static final byte BODY     = 4;
	/** メッセージ全体のバイトサイズ */
	public static final byte MSGSIZE  = 25;

	/**
	 * Has no retry limit, so the calling thread stays blocked for as long as MnetSetCommand keeps
	 * failing. The method is not synchronized, but each MnetSetCommand call is, so other threads
	 * can reach the driver between attempts.
	 */
	public static void TagMsgSend(int mode , byte[] value)
	{
		int error = 0;
		do
		{

			error = MnetSetCommand( mode, value);
			if( error != MSG_OK)
			{ // 失敗時の処置
				try
				{
					// Waits one second before the next attempt. Any exception from the sleep, an
					// interrupt included, is caught and ignored, and the loop goes on.
					Thread.sleep( 1000);
				}
				catch ( Exception e)
				{
				}
			}
		}while( error != MSG_OK);
	}

}
