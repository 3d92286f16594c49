/*
 * Enumerates the event kinds, each tied to an int code read through i(); the codes run from 0 to
 * 41 in declaration order, so each code equals the constant's ordinal().
 */
package com.norlevex.ncl;

public enum NclEventType {
		NCL_EVENT_ANY(0),
		 NCL_EVENT_INIT(1),
		 NCL_EVENT_STOPPED(2),
		 NCL_EVENT_RESUMED(3),
		 NCL_EVENT_ERROR(4),
		 NCL_EVENT_SCAN(5),
		 NCL_EVENT_DISCOVERY(6),
		 NCL_EVENT_FIND(7),
		 NCL_EVENT_DETECTION(8),
		 NCL_EVENT_AGREEMENT(9),
		 NCL_EVENT_PROVISION(10),
		 NCL_EVENT_VALIDATION(11),
		 NCL_EVENT_DISCONNECTION(12),
		 NCL_EVENT_ECG_START(13),
		 NCL_EVENT_ECG(14),
		 NCL_EVENT_ECG_STOP(15),
		 NCL_EVENT_ACCEL_START(16),
		 NCL_EVENT_ACCEL(17),
		 NCL_EVENT_ACCEL_STOP(18),
		 NCL_EVENT_GYRO_START(19),
		 NCL_EVENT_GYRO(20),
		 NCL_EVENT_GYRO_STOP(21),
		 NCL_EVENT_GESTURE_START(22),
		 NCL_EVENT_GESTURE(23),
		 NCL_EVENT_GESTURE_STOP(24),
		 NCL_EVENT_VK(25),
		 NCL_EVENT_SIG(26),
		 NCL_EVENT_GLOBAL_VK(27),
		 NCL_EVENT_GLOBAL_SIG(28),
		 NCL_EVENT_CREATED_SK(29),
		 NCL_EVENT_GOT_SK(30),
		 NCL_EVENT_CREATED_TOTP(31),
		 NCL_EVENT_GOT_TOTP(32),
		 NCL_EVENT_DELEGATED_GK(33),
		 NCL_EVENT_GOT_GKS(34),
		 NCL_EVENT_GOT_GK_DETAILS(35),
		 NCL_EVENT_GOT_GK_DELEGATE_DETAILS(36),
		 NCL_EVENT_DELETED_GK(37),
		 NCL_EVENT_PRG(38),
		 NCL_EVENT_RSSI(39),
		 NCL_EVENT_FIRMWARE_VERSION(40),
		 NCL_EVENT_NOTIFIED(41);

		/**
		 * Code set by the constructor; nothing in this enum changes it afterwards.
		 */
		private int _i;

		/**
		 * Returns the numeric code; for example, NCL_EVENT_GYRO gives 20.
		 */
		public int i() {
			return _i;
		}

		/**
		 * Called once for each constant, with the value written in its declaration.
		 */
		NclEventType(int code) {
			_i = code;
		}
		 
}
