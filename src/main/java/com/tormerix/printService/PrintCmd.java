package com.tormerix.printService;

import com.tormerix.print.DataCollecter;

public class PrintCmd {
	/**
	 * 拼接指令
	 * 
	 * @param cmd 命令
	 * @param data 数据
	 * @return 完整报文
	 */
	public static byte[] getCmdGray(byte cmd, byte data[]) {
		// 计算报文长度
		int len = 1 + 1 + data.length;
		// Frame: 0x02, two length bytes high first, 0x01, cmd, data, 0x03, LRC. The length counts
		// 0x01, cmd and data, so 3 data bytes give 5 and a 10-byte frame.
		byte[] tByte = new byte[1 + 2 + 1 + 1 + data.length + 1 + 1];
		// 报文头
		tByte[0] = 0X02;
		// 报文数据长度
		byte[] temp = new byte[2];
		temp[0] = (byte) (len >> 8);
		temp[1] = (byte) (len);
		System.arraycopy(temp, 0, tByte, 1, 2);
		// 文本数据头
		tByte[3] = 0X01;
		// 命令
		tByte[4] = cmd;

		System.arraycopy(data, 0, tByte, 5, data.length);
		tByte[5 + data.length] = 0X03;
		// The LRC slot is still 0 here, so XORing up to the last index covers the length bytes
		// through 0x03.
		tByte[5 + data.length + 1] = getLRC(tByte, 1, tByte.length - 1 - 1 + 1);
		return tByte;
	}

	/**
	 * 拼接指令
	 * 
	 * @param cmd 命令
	 * @param data 图片数据，每行48个字节
	 * @return 完整报文
	 */
	public static byte[] getCmd(byte cmd, byte data[]) {
		// 计算图片的行数
		int row = data.length / DataCollecter.ONELINE;

		// 计算报文长度
		int len = 1 + 1 + 1 + data.length;
		byte[] tByte = new byte[1 + 2 + 1 + 1 + 1 + data.length + 1 + 1];
		// 报文头
		tByte[0] = 0X02;
		// 报文数据长度
		byte[] temp = new byte[2];
		temp[0] = (byte) (len >> 8);
		temp[1] = (byte) (len);
		System.arraycopy(temp, 0, tByte, 1, 2);
		// 文本数据头
		tByte[3] = 0X01;
		// 命令
		tByte[4] = cmd;

		// The row count is sent with its top bit set: 96 data bytes are 2 rows, sent as 0x82.
		tByte[5] = (byte) ((row) | 0x80);

		System.arraycopy(data, 0, tByte, 6, data.length);
		tByte[6 + data.length] = 0X03;
		tByte[6 + data.length + 1] = getLRC(tByte, 1, tByte.length - 1 - 1 + 1);
		return tByte;
	}

	/**
	 * 返回LRC校验码的方法
	 * 
	 * @param data 数据
	 * @param start 起始下标
	 * @param end 结束下标（包含）
	 * @return 异或校验值
	 */
	public static byte getLRC(byte[] data, int start, int end) {
		byte[] temp = new byte[end - start + 1];
		System.arraycopy(data, start, temp, 0, end - start + 1);
		byte result = 0;
		for (int i = 0; i < temp.length; i++) {
			result = (byte) (result ^ temp[i]);
		}
		return result;
	}
}
