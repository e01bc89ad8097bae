/*
 * Runs off-device to print a checksum: it turns a fixed hex string into bytes with
 * senzeBandActivity.hexStringToByteArray, passes the byte count and the bytes to OTA_CheckSum on a
 * new senzeBandActivity, and prints the returned string.
 */
package com.zenretix.NSBUnityAndroidPlugin;

public class Testing {
	public static void main(String[] args) throws Exception {
		byte[] updateInfo;
		String commandString = "680190010000C80000000048004701C40008AFF300807840002010B502F081FD02F0FCFC02F0A3FE02F074FE03F046FBBDE8104003F003BD0AF0EBB870B501F0D6FF02F050F802F07DF802F0E6F802F011F902F065F902F0B4F903F079FF02F039FF03F06CFE09F002FD04F0DDFCFF2401280ED19C480178FF290AD0491CC9B20170022905D3047098A010F0BAFF01F044FA04F0C9FC012810D198480178FF290CD0491CC9B20170022907D3047094A010F0A7FF00F0B8FB00F02EFF974C974D2078012808D1287830B99548012181700021";
		updateInfo = senzeBandActivity.hexStringToByteArray(commandString);
		String checkSum = new senzeBandActivity().OTA_CheckSum(updateInfo.length, updateInfo);
		System.out.println("checkSum = " + checkSum);
	}
}
