package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService
{

    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    @JavascriptInterface
	public boolean loadPinKeySM4ByArea(int area,int mkid, String keyValue, String extraValue) throws Exception
    {
        boolean boolLoad = false;
        LogUtil.si(this.getClass(), "loadPinKeyByArea");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0)
        {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (LoadTmkSM4OfArea(area, mkid))
        {
            if (extraValue != null)
            {
                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] destData1 = BCDHelper.stringToBcd(extraValue, extraValue.length());
                if(!LoadKeySM4(2, 62, 3, 62, destData.length, destData, 1, destData1))
                {
                	boolLoad = false;
                }
                else
                {
                	addKeyOwner(area,mkid,3,GlobalTransData.getInstance().vData.appPackageName);
                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
                }
            }
            else
            {
                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
                if(!LoadKeySM4(2, 62, 3, 62, destData.length, destData, 0, new byte[5]))
                {
                	boolLoad = false;
                }
                else
                {
                	addKeyOwner(area,mkid,3,GlobalTransData.getInstance().vData.appPackageName);
                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3, keyValue);
                }
            }
        }

        return boolLoad;
    }
    
    @JavascriptInterface
	public boolean loadTDKeyByArea(int area,int mkid, String keyValue, String extraValue) throws Exception
    {
        boolean boolLoad = false;
        LogUtil.si(this.getClass(), "loadTDKeyByArea");
        if(area == 0)
        {
        	boolLoad = loadTDKeyNew(mkid, keyValue, extraValue);
        }
        else
        {
	        validateNull(keyValue, "keyValue");
	        if (keyValue.length() % 2 > 0)
	        {
	            throw new Exception("The length of keyValue cannot be divisible by 2");
	        }
	        validateMinNumber(area, "area", 1);
	        validateMaxNumber(area, "area", 60);
	        validateMinNumber(mkid, "mkid", 1);
	        validateMaxNumber(mkid, "mkid", 1000);
	        if (LoadTmkOfArea(area, mkid))
	        {
	            if (extraValue != null)
	            {
	                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
	                byte[] destData1 = BCDHelper.stringToBcd(extraValue, extraValue.length());
	                if(!LoadKey(2, 62, 6, 62, destData.length, destData, 1, destData1))
	                {
	                	boolLoad = false;
	                }
	                else
	                {
	                	addKeyOwner(area,mkid,6,GlobalTransData.getInstance().vData.appPackageName);
	                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
	                }
	            }
	            else
	            {
	                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
	                if(!LoadKey(2, 62, 6, 62, destData.length, destData, 0, new byte[5]))
	                {
	                	boolLoad = false;
	                }
	                else
	                {
	                	addKeyOwner(area,mkid,6,GlobalTransData.getInstance().vData.appPackageName);
	                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
	                }
	            }
	        }
        }

        return boolLoad;
    }

    @JavascriptInterface
	public boolean loadTDKeySM4ByArea(int area,int mkid, String keyValue, String extraValue) throws Exception
    {
    	boolean boolLoad = false;
        LogUtil.si(this.getClass(), "loadTDKeyByArea");
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0)
        {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (LoadTmkSM4OfArea(area, mkid))
        {
            if (extraValue != null)
            {
                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
                byte[] destData1 = BCDHelper.stringToBcd(extraValue, extraValue.length());
                if(!LoadKeySM4(2, 62, 6, 62, destData.length, destData, 1, destData1))
                {
                	boolLoad = false;
                }
                else
                {
                	addKeyOwner(area,mkid,6,GlobalTransData.getInstance().vData.appPackageName);
                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue); 
                }
            }
            else
            {
                byte[] destData = BCDHelper.stringToBcd(keyValue, keyValue.length());
                if(!LoadKeySM4(2, 62, 6, 62, destData.length, destData, 0, new byte[5]))
                {
                	boolLoad = false;
                }
                else
                {
                	addKeyOwner(area,mkid,6,GlobalTransData.getInstance().vData.appPackageName);
                	boolLoad = KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6, keyValue);
                }
            }
        }

        return boolLoad;
    }

	public boolean loadSnKey(String keydata) throws Exception
	{
		boolean boolLoad = false;
		if(keydata == null || keydata.length() % 16 != 0)
		{
			LogUtil.se(this.getClass(), "Key format error of serial number!");
			throw new Exception("Key format error of serial number!");
		}
		byte[] destData = BCDHelper.stringToBcd(keydata, keydata.length());
		boolean ret = LoadKeySM4(0, 0, 6, 64, destData.length, destData, 0, new byte[5]);
		if(ret)
		{
			LogUtil.se(this.getClass(), "Serial number key loaded successfully!");
            try{
			    validateSdkVersion("2.1.26_20170608");
			    mPosSecManager.PedSetWriteKeyResult(1, 0);
            }catch(Exception e){}
			KeyTools.SaveKey(1, 16, keydata);
			boolLoad = true;
		}
		else
		{
			LogUtil.se(this.getClass(), "Serial number key load failed!");
		}
		return boolLoad;
	}
	
	public String getEncryptedUniqueCode(String originalDeviceSn, String uniqueCode) throws Exception
	{
		if(!(originalDeviceSn != null && uniqueCode != null))
		{
			LogUtil.se(this.getClass(), "getEncryptedUniqueCode data is not correct");
			throw new Exception("getEncryptedUniqueCode data is not correct");
		}
		
		if(!loadSnk())
		{
			throw new Exception("Load the sn key error");
		}
		
		byte[] encrypted = null;
		String uniqueEncrypted = null;

		String modifiedDeviceSn = AppTools.getFixedDeviceSn(originalDeviceSn);
		String modifiedBeforeEncrypted = modifiedDeviceSn + uniqueCode;

		try {
			encrypted = macSM4(modifiedBeforeEncrypted);
			LogUtil.si(this.getClass() ,"Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(encrypted, encrypted.length));
			
			uniqueEncrypted = new String(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
			uniqueEncrypted = null;
		}
		return uniqueEncrypted;
	}
	
    @SuppressWarnings("deprecation")
	public String encryptDataBySnKey(String data)
    {
		int n = 0;
		byte[] bcdData = new byte[data.length() / 2 + data.length() % 2];

        byte[] bcdData1 = BCDHelper.stringToBcd(data, data.length());
        
        LogUtil.si(this.getClass(), "bcdData[" + bcdData1.length + "] :" + BCDHelper.hex2DebugHexString(bcdData1, bcdData1.length));
        
		byte[] encryptData = new byte[bcdData1.length];
		n = spdev.PedDes(0x40, bcdData1.length, bcdData1, encryptData, 1);
		
		LogUtil.si(this.getClass(), "The encrypted return value is " + n);
		
        return BCDHelper.bcdToString(encryptData, 0, encryptData.length);
    }
	
    //SM4的MAC计算
	private byte[] macSM4(String edate)
	{
		LogUtil.si(this.getClass(), "Unique identification of calculated data  " + edate);
		return macSM4(edate.getBytes());
	}

    private byte[] macSM4(byte[] datestr)
    {
        LogUtil.si(this.getClass(), "The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(datestr, 0, datestr.length));
        String das = "";
        byte[] mac = null;
        int lodkey = 16;
        int len = datestr.length;
        int pagenum = len / lodkey;
        int modulo = len % lodkey;
        if (modulo != 0) {
            pagenum = (len + lodkey) / lodkey;
        }
        int num = 0;
        for (int i = 0; i < pagenum; i++) {
            byte[] voucher = new byte[16];
            if (i != pagenum - 1) {
                System.arraycopy(datestr, num, voucher, 0, 16);
                num += 16;
            } else {
                System.arraycopy(datestr, num, voucher, 0, (datestr.length - num));
            }
            if (i != 0) {
                voucher = PSAM.XOR(mac, voucher);
            }

            mac = voucher;
        }
        LogUtil.si(this.getClass(), "TM2--edate:" + PSAM.bytes2HexString(mac));
        byte[] tem1 = PSAM.bytes2HexString(PSAM.subByte(mac, 0, lodkey)).getBytes();
        
        LogUtil.si(this.getClass(), "TM2:" + PSAM.bytes2HexString(tem1));

        String TM3 = PSAM.bytes2HexString(PSAM.subByte(tem1, 0, lodkey));

        LogUtil.si(this.getClass(), "TM3:" + TM3);
        
        das=encryptDataBySnKey(TM3);
        
        LogUtil.si(this.getClass(), "TM4--das:" + das);

        byte[] TM4 = PSAM.hexString2Bytes(das);
        
        LogUtil.si(this.getClass(), "TM4:" + PSAM.bytes2HexString(TM4));

        byte[] TM5 = PSAM.XOR(TM4, PSAM.subByte(tem1, 16, 32));

        String TMD = encryptDataBySnKey(PSAM.bytes2HexString(TM5));
        
        LogUtil.si(this.getClass(), "TM5:" + TMD);

        mac = PSAM.subByte(TMD.getBytes(), 0, 8);

        return mac;
    }

	private boolean LoadTlkOfArea(int area) throws Exception
	{
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTlkOfArea [area] = " + area);
		if(area != 0)
		{		
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			
			String TLKString = KeyTools.GetKeyString(area, 1);
			LogUtil.si(this.getClass(), area + "Regional TLK = " + (TLKString != null ? "****" : null));
			
			if(TLKString != null)
			{
				byte[] destData = BCDHelper.stringToBcd(TLKString, TLKString.length());
		        if (LoadKey(0, 0, 2, 61, destData.length, destData, 0, new byte[5]))
		        {
		        	boolLoad = true;
		        }
			}
		}

		return boolLoad;
	}

	private boolean LoadTlkSM4OfArea(int area) throws Exception
	{
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTlkOfArea [area] = " + area);
		
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		
		String TLKString = KeyTools.GetKeyString(area, 1);
		LogUtil.si(this.getClass(), area + "Regional TLK = " + (TLKString != null ? "****" : null));
		
		if(TLKString != null)
		{
			byte[] destData = BCDHelper.stringToBcd(TLKString, TLKString.length());
	        if (LoadKeySM4(0, 0, 2, 61, destData.length, destData, 0, new byte[5]))
	        {
	        	boolLoad = true;
	        }
		}

		return boolLoad;
	}
	
	private boolean LoadTmkOfArea(int area, int mkid) throws Exception
	{
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTmkOfArea [area] = " + area + " [mkid] = " + mkid);
		
		if(area != 0)
		{
			validateMinNumber(area, "area", 1);
			validateMaxNumber(area, "area", 60);
			validateMinNumber(mkid, "mkid", 1);
			validateMaxNumber(mkid, "mkid", 1000);
			
			String TMKString = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
			LogUtil.si(this.getClass(), area + "Regional TMK = " + (TMKString != null ? "****" : null));
			
			if(TMKString != null)
			{
				if(TMKString.startsWith("havetlk"))
				{
					LoadTlkOfArea(area);
					String[] tmklist = TMKString.split("&");
					LogUtil.si(this.getClass(), "tmklist.length = " + tmklist.length);
					LogUtil.si(this.getClass(), "tmklist.toString = " + tmklist.toString());
					if(tmklist.length == 3)
					{
						LogUtil.si(this.getClass(), "tmklist[0] = " + tmklist[0]);
						LogUtil.si(this.getClass(), "tmklist[1] = ****");
						LogUtil.si(this.getClass(), "tmklist[2] = ****");
						
						byte[] destData = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
						byte[] destData1 = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
						if(LoadKey(2, 61, 2, 62, destData.length, destData, 1, destData1))
						{
				        	boolLoad = true;
				        }
					}
					else if(tmklist.length == 2)
					{
						LogUtil.si(this.getClass(), "tmklist[0] = " + tmklist[0]);
						LogUtil.si(this.getClass(), "tmklist[1] = ****");
						
						byte[] destData = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
				        if (LoadKey(2, 61, 2, 62, destData.length, destData, 0, new byte[5]))
				        {
				        	boolLoad = true;
				        }
					}
				}
				else
				{
					byte[] destData = BCDHelper.stringToBcd(TMKString, TMKString.length());
			        if (LoadKey(0, 0, 2, 62, destData.length, destData, 0, new byte[5]))
			        {
			        	boolLoad = true;
			        }
				}
			}
		}

		return boolLoad;
	}

	private boolean LoadTmkSM4OfArea(int area, int mkid) throws Exception
	{
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTmkSM4OfArea [area] = " + area + " [mkid] = " + mkid);
		
		validateMinNumber(area, "area", 1);
		validateMaxNumber(area, "area", 60);
		validateMinNumber(mkid, "mkid", 1);
		validateMaxNumber(mkid, "mkid", 1000);
		
		String TMKString = KeyTools.GetKeyString(getKeyIndex(area, 2, mkid), 2);
		LogUtil.si(this.getClass(), area + "Regional TMK = " + (TMKString != null ? "****" : null));
		
		if(TMKString != null)
		{
			if(TMKString.startsWith("havetlk"))
			{
				LoadTlkSM4OfArea(area);
				String[] tmklist = TMKString.split("&");
				LogUtil.si(this.getClass(), "tmklist.length = " + tmklist.length);
				LogUtil.si(this.getClass(), "tmklist.toString = " + tmklist.toString());
				if(tmklist.length == 3)
				{
					LogUtil.si(this.getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(this.getClass(), "tmklist[1] = ****");
					LogUtil.si(this.getClass(), "tmklist[2] = ****");
					
					byte[] destData = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
					byte[] destData1 = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
					if(LoadKeySM4(2, 61, 2, 62, destData.length, destData, 1, destData1))
					{
			        	boolLoad = true;
			        }
				}
				else if(tmklist.length == 2)
				{
					LogUtil.si(this.getClass(), "tmklist[0] = " + tmklist[0]);
					LogUtil.si(this.getClass(), "tmklist[1] = ****");
					
					byte[] destData = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
			        if (LoadKeySM4(2, 61, 2, 62, destData.length, destData, 0, new byte[5]))
			        {
			        	boolLoad = true;
			        }
				}
			}
			else
			{
				byte[] destData = BCDHelper.stringToBcd(TMKString, TMKString.length());
		        if (LoadKeySM4(0, 0, 2, 62, destData.length, destData, 0, new byte[5]))
		        {
		        	boolLoad = true;
		        }
			}
		}
		return boolLoad;
	}

	private boolean LoadTakOfArea(int area, int mkid) throws Exception
	{
		boolean boolLoad = false;
		LogUtil.si(this.getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);
		if(area != 0)
		{
			if(!LoadTmkOfArea(area, mkid))
			{
				throw new Exception("Failed to load TMK");
			}
			
			LogUtil.si(this.getClass(), "Load TMK success");

			String TAKString = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
			byte[] destData = BCDHelper.stringToBcd(TAKString, TAKString.length());
		    
			LogUtil.si(this.getClass(), "TAK = ****");
			LoadKey(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
			boolean ret = LoadKey(2, 62, 4, 62, destData.length, destData, 0, new byte[5]);
	        
			LogUtil.si(this.getClass(), "ret = " + ret);
	        if (ret)
			{
				boolLoad = true;
			}
		}

		return boolLoad;
	}

	private boolean LoadTakSM4OfArea(int area, int mkid) throws Exception
	{
		boolean boolLoad = false;
		LogUtil.si(this.getClass(), "LoadTakOfArea [area] = " + area + " [mkid] = " + mkid);
		if(!LoadTmkSM4OfArea(area, mkid))
		{
			throw new Exception("Failed to load TMK");
		}
			
		LogUtil.si(this.getClass(), "Load TMK success");

		String TAKString = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
		byte[] destData = BCDHelper.stringToBcd(TAKString, TAKString.length());
		    
		LogUtil.si(this.getClass(), "TAK = ****");
		LoadKeySM4(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
		boolean ret = LoadKeySM4(2, 62, 4, 62, destData.length, destData, 0, new byte[5]);
	        
		LogUtil.si(this.getClass(), "ret = " + ret);
        if (ret)
        {
			boolLoad = true;
		}

		return boolLoad;
	}
	
	private boolean LoadTpkOfArea(int area, int mkid) throws Exception
	{
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTpkOfArea [area] = " + area + " [mkid] = " + mkid);
		if(area != 0)
		{
			if(!LoadTmkOfArea(area, mkid))
			{
				throw new Exception("Failed to load TMK");
			}
			
			LogUtil.si(this.getClass(), "Load TMK success");

			String TPKString = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
			byte[] destData = BCDHelper.stringToBcd(TPKString, TPKString.length());
		    
			LogUtil.si(this.getClass(), "TPK = ****");
			
			LoadKey(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
			
			boolean ret = LoadKey(2, 62, 3, 62, destData.length, destData, 0, new byte[5]);
	        
			LogUtil.si(this.getClass(), "ret = " + ret);
	        
			if(ret)
	        {
	        	boolLoad = true;
	        }
		}

		return boolLoad;
	}
	
	private boolean LoadTpkSM4OfArea(int area, int mkid) throws Exception
	{
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTpkSM4OfArea [area] = " + area + " [mkid] = " + mkid);
		if(!LoadTmkSM4OfArea(area, mkid))
		{
			throw new Exception("Failed to load TMK");
		}
			
		LogUtil.si(this.getClass(), "Load TMK success");

		String TPKString = KeyTools.GetKeyString(getKeyIndex(area, 3, mkid), 3);
		byte[] destData = BCDHelper.stringToBcd(TPKString, TPKString.length());
		    
		LogUtil.si(this.getClass(), "TPK = ****");
		
		LoadKeySM4(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
		boolean ret = LoadKeySM4(2, 62, 3, 62, destData.length, destData, 0, new byte[5]);
	        
		LogUtil.si(this.getClass(), "ret = " + ret);
        if(ret)
        {
        	boolLoad = true;
        }

		return boolLoad;
	}

	private boolean LoadTekOfArea(int area, int mkid) throws Exception
	{
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);
		if(area != 0)
		{
			if(!LoadTmkOfArea(area, mkid))
			{
				throw new Exception("Failed to load TMK");
			}
				
			LogUtil.si(this.getClass(), "Load TMK success");

			String TEKString = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
			byte[] destData = BCDHelper.stringToBcd(TEKString, TEKString.length());
			    
			LogUtil.si(this.getClass(), "TEK = ****");
			
			LoadKey(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
			boolean ret = LoadKey(2, 62, 6, 62, destData.length, destData, 0, new byte[5]);
			
			LogUtil.si(this.getClass(), "ret = " + ret);
	        
	        if(ret)
	        {
	        	boolLoad = true;
	        }
		}

		return boolLoad;
	}
	
	private boolean LoadTekSM4OfArea(int area, int mkid) throws Exception
	{
		boolean boolLoad = false;
		
		LogUtil.si(this.getClass(), "LoadTekOfArea [area] = " + area + " [mkid] = " + mkid);
		if(!LoadTmkSM4OfArea(area, mkid))
		{
			throw new Exception("Failed to load TMK");
		}
				
		LogUtil.si(this.getClass(), "Load TMK success");

		String TEKString = KeyTools.GetKeyString(getKeyIndex(area, 6, mkid), 6);
		byte[] destData = BCDHelper.stringToBcd(TEKString, TEKString.length());
			    
		LogUtil.si(this.getClass(), "TEK = ****");
		
		LoadKeySM4(2, 62, 5, 63, destData.length, destData, 0, new byte[5]);
		boolean ret = LoadKeySM4(2, 62, 6, 62, destData.length, destData, 0, new byte[5]);
			
		LogUtil.si(this.getClass(), "ret = " + ret);
        
        if(ret)
        {
        	boolLoad = true;
        }

		return boolLoad;
	}
}
