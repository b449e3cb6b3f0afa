/*
 * Holds one lazily created instance that owns a binder for each device service (beeper, device
 * info, LED, PBOC, PIN pad, printer, scanner, card, GPS, serial port), all built from one Android
 * Context. init must run first. It stores the context and starts the language, verification,
 * data-collection and global transaction helpers. It then records platform, SDK and app version
 * details into GlobalTransData, probes optional platform classes by reflection, builds any binder
 * still null and sets the initialized flag. Each getter checks a version gate and that flag before
 * returning its stored binder or building one on demand. forceinit swaps the context and rebuilds
 * binders without touching the flag.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.exception.AidlServiceException;
import com.tormerix.interfaces.OnInitListener;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.pos.sdk.accessory.PosAccessoryManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p> 服务管理类，用于获取各服务的单例，便于调用者使用；</p>
 *
 * <p>此类包括初始化各service单例。</p>
 */
public class ServiceManager extends BaseService{
	private static final String TAG = "ServiceManager";
	/**
	 * Single shared instance, created on the first getInstence call and reused afterwards.
	 */
	private static ServiceManager instence = null;
	private BeeperBinder beep =null;
	private DeviceInfoBinder deviceinfo = null;
	private LEDBinder led = null;
	private PBOCBinder pboc = null;
	private PinpadBinder pinpad = null;
	private PrinterBinder printer = null;
	private ScanBinder scan = null;
	private CardBinder card = null;
	private GPSBinder gps = null;
	private SerialPortBinder serialPort = null;
	/**
	 * Only changed through setIsLibExist; nothing else here reads or writes it.
	 */
	private boolean isLibExist = false;
	private boolean isPrintLibExist = false;
	private boolean isCardReaderExist = false;
	/**
	 * Set by initApiInterface according to whether the PosSecurityManager.PedSetKeyEntry method
	 * can be found by reflection.
	 */
	private boolean isPersistApiExist = false;
	/**
	 * Becomes true only at the very end of init, so every getter keeps throwing until init has
	 * fully run at least once.
	 */
	private boolean bInitDevice = false;
	/**
	 * Empty until init stores the platform value logged as the SDK version.
	 */
	public String SDK_VERSION = "";
	/**
	 * Starts at 0; setVerifyFlag only ever replaces it with 0 or 1.
	 */
	private int VerifyFlag = 0;
	private ServiceManager() {

	}

	@JavascriptInterface
	public static ServiceManager getInstence(){
		// Lazy creation with a plain null check; the first caller creates the object and later
		// callers get the same one.
		if(null==instence){
		    instence = new ServiceManager();
	    }
		return instence;
	}
	
	
	@JavascriptInterface
	public void init(Context context){
        // Stored before anything else because GlobalTransData and every binder below are built
        // from this context.
        androidContext = context;
        LanguageUtils.getInstanse().init(context);

	    // Logging is opened for the whole init sequence and closed again on its last line, so only
	    // init's own messages are forced out.
	    LogUtil.openLog();
		LogUtil.si(getClass(), "Get ready to get the verifyData data");

		DataVerify.getInstance().init();
		DataCollecter.init();
		GlobalTransData.getInstance().init(androidContext);
		// Each call asks the accessory manager for one version value by numeric type; the label in
		// the message names that type.
		LogUtil.si(getClass(), "VERSION_TYPE_SP version："+PosAccessoryManager.getDefault().getVersion(1));
		LogUtil.si(getClass(), "VERSION_TYPE_AP version："+PosAccessoryManager.getDefault().getVersion(3));
		LogUtil.si(getClass(), "VERSION_TYPE_DSN version："+PosAccessoryManager.getDefault().getVersion(7));
		LogUtil.si(getClass(), "VERSION_TYPE_DSN2 version："+PosAccessoryManager.getDefault().getVersion(8));
		LogUtil.si(getClass(), "VERSION_TYPE_HW version："+PosAccessoryManager.getDefault().getVersion(4));
		LogUtil.si(getClass(), "VERSION_TYPE_KERNEL version："+PosAccessoryManager.getDefault().getVersion(9));
		LogUtil.si(getClass(), "VERSION_TYPE_MP version："+PosAccessoryManager.getDefault().getVersion(2));
		LogUtil.si(getClass(), "VERSION_TYPE_PSN version："+PosAccessoryManager.getDefault().getVersion(6));
        SDK_VERSION = PosAccessoryManager.getDefault().getVersion(5);
        LogUtil.si(getClass(), "VERSION_TYPE_SDK version："+SDK_VERSION);
		// The AP version string is joined directly to the SDK version string with no separator.
		GlobalTransData.getInstance().vData.apVersion = PosAccessoryManager.getDefault().getVersion(3) + PosAccessoryManager.getDefault().getVersion(5);
	    LogUtil.si(getClass(), "SDK version："+"2.0.21");

		// Runs before any binder is built, so the persist-API and card-reader flags are already
		// set when the binders are constructed.
		initApiInterface();
		GlobalTransData.getInstance().vData.sdkVersion = "2.0.21";
        try {
            // A missing package only prints the stack trace, leaving the app name, version and
            // package fields in vData unchanged.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            GlobalTransData.getInstance().vData.appVersion = packageInfo.versionName;
            GlobalTransData.getInstance().vData.appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            GlobalTransData.getInstance().vData.appPackageName = packageInfo.packageName;
            LogUtil.si(getClass(), "App version："+GlobalTransData.getInstance().vData.appVersion);
            LogUtil.si(getClass(), "App name："+GlobalTransData.getInstance().vData.appName);
            LogUtil.si(getClass(), "App package name："+GlobalTransData.getInstance().vData.appPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // setProperty is looked up by reflection first. If the lookup fails, or setProperty itself
        // throws, the catch falls back to AppUtil.setProp with the same key and value.
        try {
            // 通过反射检查是否存在setProperty接口
            Class<?> cls = Class.forName("com.pos.sdk.accessory.PosAccessoryManager");
            cls.getMethod("setProperty", String.class,String.class);
            LogUtil.si(getClass(), "There is a setProperty security class interface");
            PosAccessoryManager.getDefault().setProperty("sys.pos.main_sdk_version", "2.0.21");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.si(getClass(), "There is no setProperty security interface");
            AppUtil.setProp("sys.pos.main_sdk_version", "2.0.21");
        }

        LogUtil.si(getClass(), "verifyData data："+GlobalTransData.getInstance().vData.toString());

		// Each binder is built only if still null, so calling init again keeps the existing
		// instances and does not pick up a new context for them.
		if(null==beep){
			beep = new BeeperBinder(androidContext);
		}
		if(null==deviceinfo){
			deviceinfo = new DeviceInfoBinder(androidContext);
		}
		if(null==led){
		    led = new LEDBinder(androidContext);
		}
		if(null==pinpad){
			pinpad = new PinpadBinder(androidContext);
		}
		if(null==printer) {
			printer = new PrinterBinder(androidContext);
		}
		if(null==pboc){
			pboc = new PBOCBinder(androidContext);
		}
		if(null==scan){
		    scan = new ScanBinder(androidContext);
		}
		if(null==card){
		    card = new CardBinder(androidContext);
		}
		if(null==gps){
			// A failing GPS constructor is caught and logged, leaving gps null; getGPS later
			// retries construction and lets that exception reach the caller.
			try {
				gps = new GPSBinder(androidContext);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.si(getClass(), e.getMessage());
			}
		}
		if(null==serialPort) {
			serialPort = new SerialPortBinder(androidContext);
		}
		bInitDevice = true;

        LogUtil.closeLog();


	}

	/**
	 * 获取Beeper服务的操作入口
	 *
	 * @return
	 */
	@JavascriptInterface
	public BeeperBinder getBeeper(){
		// The version gate runs first, then the initialized flag, then the lazy build. The same
		// three steps repeat in every getter below.
		if(!ifVersionPerfect()){
			LogUtil.se(ServiceManager.class, "getBeeper version is abnormal");
			throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
		}
		if(!bInitDevice) {
			LogUtil.se(ServiceManager.class, "ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
	    // After a completed init this field is normally set. The else branch rebuilds it from the
	    // stored context if it is still null.
	    if(null!=beep){
	        return beep;
        }else {
			beep = new BeeperBinder(androidContext);
			return beep;
		}
	}

	/**
	 * 获取DeviceInfo服务的操作入口
	 *
	 * @return
	 */
	@JavascriptInterface
	public DeviceInfoBinder getDeviceinfo(){
		if(!ifVersionPerfect()){
			LogUtil.si(ServiceManager.class, "getDeviceinfo version is abnormal");
			throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
		}
		if(!bInitDevice) {
			LogUtil.se(ServiceManager.class, "ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
	     // Lazy rebuild uses whatever context init or forceinit stored last.
	     if(null!= deviceinfo){
			 return deviceinfo;
         }else{
			 deviceinfo = new DeviceInfoBinder(androidContext);
			 return deviceinfo;
		}
	}

	/**
	 * 获取LED服务的操作入口
	 *
	 * @return
	 */
	@JavascriptInterface
	public LEDBinder getLed(){
		if(!ifVersionPerfect()){
			LogUtil.si(ServiceManager.class, "getLed version is abnormal");
			throw new AidlServiceException("service version is abnormal，Please confirm the system version!");
		}
		if(!bInitDevice) {
			LogUtil.se(ServiceManager.class, "ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
	     if(null!= led){
			 return led;
         }else{
			 led = new LEDBinder(androidContext);
			 return led;
		}
	}


	/**
	 * 获取PBOC服务的操作入口
	 *
	 * @return
	 */
	@JavascriptInterface
	public PBOCBinder getPboc(){
		if(!ifVersionPerfect()){
			LogUtil.si(ServiceManager.class, "getPboc version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(!bInitDevice) {
			LogUtil.se(ServiceManager.class, "ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
	     // Same gate order as the other getters, so an uninitialized manager fails with the
	     // initialization message, not a null result.
	     if(null!= pboc){
			 return pboc;
         }else{
			 pboc = new PBOCBinder(androidContext);
			 return pboc;
		}
	}

	/**
	 * 获取PINPAD服务的操作入口
	 *
	 * @return
	 */
	@JavascriptInterface
	public PinpadBinder getPinpad(){
		if(!ifVersionPerfect()){
			LogUtil.si(ServiceManager.class, "getPinpad version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(!bInitDevice) {
			LogUtil.se(ServiceManager.class, "ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
	     if(null!= pinpad){
			 return pinpad;
         }else{
			 pinpad = new PinpadBinder(androidContext);
			 return pinpad;
		}
	}


	/**
	 * 获取PRINTER服务的操作入口
	 *
	 * @return
	 */
	@JavascriptInterface
	public PrinterBinder getPrinter(){
		if(!ifVersionPerfect()){
			LogUtil.si(ServiceManager.class, "getPrinter version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(!bInitDevice) {
			LogUtil.se(ServiceManager.class, "ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
	     if(null!= printer){
			 return printer;
         }else{
			 printer = new PrinterBinder(androidContext);
			 return printer;
		}
	}


	/**
	 * 获取SCAN服务的操作入口
	 * 
	 * @return
	 */
	@JavascriptInterface
	public ScanBinder getScan(){
		if(!ifVersionPerfect()){
			LogUtil.si(ServiceManager.class, "getScan version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(!bInitDevice) {
			LogUtil.se(ServiceManager.class, "ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
	     if(null!= scan){
			 return scan;
         }else{
			 scan = new ScanBinder(androidContext);
			 return scan;
		}
	}


	/**
	 * 获取CARD服务的操作入口
	 *
	 * @return
	 */
	@JavascriptInterface
	public CardBinder getCard(){
		if(!ifVersionPerfect()){
			LogUtil.si(ServiceManager.class, "getCard version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(!bInitDevice) {
			LogUtil.se(ServiceManager.class, "ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
	     if(null!= card){
			 return card;
         }else{
			 // forceinit never rebuilds the card binder, so this path keeps the instance from init
			 // or builds one here on first request.
			 card = new CardBinder(androidContext);
			 return card;
		}
	}


	/**
	 * 获取GPS服务的操作入口
	 * 
	 * @return
	 * @throws Exception 
	 */
	@JavascriptInterface
	public GPSBinder getGPS() throws Exception{
		// Unlike the other getters, this one declares Exception because building GPSBinder on
		// demand may throw.
		if(!ifVersionPerfect()){
			LogUtil.si(ServiceManager.class, "getGPS version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(!bInitDevice) {
			LogUtil.se(ServiceManager.class, "ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
	     if(null!= gps){
			 return gps;
         }else{
			 // Reached when init or forceinit could not build GPS; any constructor failure
			 // propagates to the caller here.
			 gps = new GPSBinder(androidContext);
			 return gps;
		}
	}

	/**
	 * 获取PORT服务的操作入口
	 * 
	 * @return
	 */
	@JavascriptInterface
	public SerialPortBinder getSerialPort(){
		if(!ifVersionPerfect()){
			LogUtil.si(ServiceManager.class, "getSerialPort version is abnormal");
			throw new AidlServiceException("service version is abnormal，please confirm the system version!");
		}
		if(!bInitDevice) {
			LogUtil.se(ServiceManager.class, "ServiceManager is not initialized!");
			throw new AidlServiceException("ServiceManager is not initialized，Please invokes the ServiceManager.getInstence().init() first in your Application!");
		}
	     if(null!= serialPort){
			 return serialPort;
         }else{
			 serialPort = new SerialPortBinder(androidContext);
			 return serialPort;
		}
	}

	/**
	 * 版本检查，当前始终视为版本配套。
	 * 
	 * @return 
	 */
	private boolean ifVersionPerfect() {
		// Always returns true, so the version gate in the getters never throws under the current
		// code.
		return true;
	}

	private byte[] getVersionCodes(String versionString) {
		byte[] versionCodes = new byte[3];
		LogUtil.si(ServiceManager.class, "getVersionCodes:"+versionString);
		LogUtil.si(ServiceManager.class, "getVersionCodes:version.split().length"+versionString.split("\\.").length);
		String[] versionArrayStrings = versionString.split("\\.");
		LogUtil.si(ServiceManager.class, "getVersionCodes:versionArrayStrings.length"+versionArrayStrings.length);
		// Fewer than three parts, such as "1.2", throws AidlServiceException before any parsing.
		if(versionArrayStrings.length < 3){
			throw new AidlServiceException("Version number is abnormal");
		}
		for(int i = 0;i < versionArrayStrings.length;i++){
			LogUtil.si(ServiceManager.class, "Gets an array of version number strings"+i+": "+versionArrayStrings[i]);
		}
		// Byte.parseByte throws NumberFormatException for non-numeric parts or values outside
		// -128..127. For example, "1.300.0" fails on its second part.
		versionCodes[0] = Byte.parseByte(versionArrayStrings[0]);
		versionCodes[1] = Byte.parseByte(versionArrayStrings[1]);
		versionCodes[2] = Byte.parseByte(versionArrayStrings[2]);
		for(int i = 0;i < versionCodes.length;i++){
			LogUtil.si(ServiceManager.class, "Gets the version number byte array"+i+": "+(versionCodes[i]));
		}
		return versionCodes;
	}
	
	


    /**
	* 有时可能会丢失Context
	* ，只传递Application作为参数重新初始化服务实现。建议执行init（Application app）的时候都加上Context的执行。
	*/
	@JavascriptInterface
	public void forceinit(Context app,OnInitListener listener){
			// Replaces the context and unconditionally rebuilds every binder except card. It does
			// not set bInitDevice, so the getters still throw unless init has completed.
			androidContext = app;
			beep = new BeeperBinder(androidContext);
	        deviceinfo = new DeviceInfoBinder(androidContext);
	        led = new LEDBinder(androidContext);
			pinpad = new PinpadBinder(androidContext);
			printer = new PrinterBinder(androidContext);
			pboc = new PBOCBinder(androidContext);
			scan = new ScanBinder(androidContext);
			try {
				// A GPS failure is only logged, so gps keeps whatever instance it held before this
				// call.
				gps = new GPSBinder(app);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.si(getClass(), e.getMessage());
			}
			serialPort = new SerialPortBinder(androidContext);
		    // onSucc is called after the rebuild even if the GPS binder could not be created.
		    listener.onSucc();
	    
	}


	/**
	 * Synchronize SP machine time and system time
	 */
	private void synchSpTime(){
		LogUtil.si(getClass(), "Acquisition of SP time");
		// Reads the secure processor clock through the device-info binder, so deviceinfo must
		// already exist before this runs.
		byte[] bcdSPTime = deviceinfo.getSpTime();

		LogUtil.si(getClass(), "Acquisition of SP time:"+BCDHelper.hex2DebugHexString(bcdSPTime, bcdSPTime.length));
		// The system time becomes a 14-character string of digits and is converted to BCD with
		// that length.
		String strSysTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		LogUtil.si(getClass(), "Acquisition system time:"+strSysTime);
		byte[] bcdSysTime = BCDHelper.stringToBcd(strSysTime, strSysTime.length());
		// Compares 5 bytes of the SP time from index 0 against 5 bytes of the system time starting
		// at index 1, skipping the system value's first byte.
		if(!BCDHelper.memcmp(bcdSPTime, 0, bcdSysTime, 1, 5)){
			LogUtil.si(getClass(), "Sp time does not match system time，synchronizing！");
			// Only those 5 compared bytes are overwritten; any later bytes of the SP time are
			// written back exactly as read.
			System.arraycopy(bcdSysTime, 1, bcdSPTime, 0, 5);
			deviceinfo.setSpTime(bcdSPTime);
		}

	}

	public void verifySelf(String strCode) {
		return;
	}

	public void verifyData(String strCode) {
		return;
	}
	public void verifyPrint(String strCode){
		return;
	}

	public void setIsLibExist(boolean exist){
		this.isLibExist = exist;
	}

	public boolean getIsLibExist(){
		return this.isLibExist;
	}

	public int getVerifyFlag() {
		return VerifyFlag;
	}

	public void setVerifyFlag(int flag) {
		// Values other than 0 or 1 are ignored. For example, passing 2 leaves the previous flag in
		// place.
		if(flag==0||flag==1){
			VerifyFlag=flag;
		}
	}

	public boolean isPrintLibExist() {
		return isPrintLibExist;
	}

	public void setPrintLibExist(boolean printLibExist) {
		isPrintLibExist = printLibExist;
	}

	public boolean isCardReaderExist() {
		return isCardReaderExist;
	}

	public void setCardReaderExist(boolean cardReaderExist) {
		isCardReaderExist = cardReaderExist;
	}

	public boolean isPersistApiExist() {
		return isPersistApiExist;
	}

	public void setPersistApiExist(boolean persistApiExist) {
		isPersistApiExist = persistApiExist;
	}

	/**
	 * Probes two optional platform classes by reflection and records the results in
	 * isPersistApiExist and isCardReaderExist. No exception escapes this method.
	 */
	private void initApiInterface(){
		try {
			Class<?> cls = Class.forName("com.pos.sdk.security.PosSecurityManager");
			// The method must exist with exactly the parameters (String, byte[]); a different
			// signature counts as absent.
			cls.getMethod("PedSetKeyEntry", String.class, byte[].class);
			LogUtil.si(getClass(), "persist security class interface exist");
			isPersistApiExist = true;
		}catch (ClassNotFoundException e){
			e.printStackTrace();
			LogUtil.si(getClass(), "There is no PosSecurityManager class");
			isPersistApiExist = false;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			LogUtil.si(getClass(), "There is no PedSetKeyEntry method");
			isPersistApiExist = false;
		} catch (SecurityException e) {
			e.printStackTrace();
			LogUtil.si(getClass(), "Trigger a SecurityException");
			isPersistApiExist = false;
		}

		try {
			// Loading the class is enough to mark the card reader present. The flag is set before
			// the SDK validation below, so a throw from that validation resets it to false in the
			// catch.
			Class.forName("com.pos.sdk.cardreader.PosCardReaderManager");
			LogUtil.si(getClass(), "PosCardReaderManager exist");
			isCardReaderExist = true;
			// The validation string is chosen by Android API level: devices below LOLLIPOP_MR1 get
			// the first string and all others get the second.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){
				AppTools.validateSdkVersionL("2.0.36_20171110");
			}else{
				AppTools.validateSdkVersionL("2.1.36_20171110");
			}
		}catch (Exception e){
			e.printStackTrace();
			isCardReaderExist = false;
			LogUtil.si(getClass(), "There is no PosCardReaderManager class");
		}
	}
}
