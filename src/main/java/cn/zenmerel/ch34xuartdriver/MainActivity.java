/*
 * Runs a firmware download over a CH34x USB serial adapter. The activity opens and configures the
 * port from the spinner choices, then starts a background thread that polls the port. It streams a
 * chosen .bin file from the iap folder to the device in 1034-byte frames. The boot button sends a
 * bootloader command, and the device's replies drive the Status stages inside receive_data: a
 * six-byte request starting '*ASK' opens the file and sends the first frame, each '+OK' sends the
 * next, and '-ERR' resends or aborts. The read thread reaches views only through mHandler messages
 * and runOnUiThread toasts.
 */
package cn.zenmerel.ch34xuartdriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.zenmerel.ch34xuartdemo.R;
import cn.zenmerel.ch34xuartdriver.utils.CMD;
import cn.zenmerel.ch34xuartdriver.utils.CRC16Util;
import cn.zenmerel.ch34xuartdriver.utils.FileUtil;
import cn.zenmerel.ch34xuartdriver.utils.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends Activity
{
	public static final String TAG="cn.zenmerel.wchusbdriver";
	/**
	 * Stages of one download, kept in Status: Boot until the download request arrives, Downloading
	 * while frames go out, and Complete after the last frame while the reply to the application
	 * command is awaited.
	 */
	public static final byte Boot=0,Downloading=1,Complete=2;

	private static final String ACTION_USB_PERMISSION = "cn.zenmerel.wchusbdriver.USB_PERMISSION";
	private boolean isOpen;
	/**
	 * Holds the last driver return code. The Downloading error path declares its own local of the
	 * same name instead of using this field.
	 */
	private int RetVal;

	private MainActivity activity=null;
	private Button openButton,clearButton,btnRefresh,btnBoot;
	private EditText txt_rec ;
	private Spinner baudSpinner,stopSpinner,dataSpinner,paritySpinner,sp_file;
	/**
	 * Written by the boot button on the UI thread and by receive_data on the read thread. Every
	 * reply from the device is read against this value.
	 */
	public byte Status=Boot;//用于记录当前进行的动作
	private String[] fileArray;
	public String path,mPath,Str;
	/**
	 * One frame is 8 header bytes, then 1024 payload bytes at offsets 8 to 1031, then a 2-byte CRC
	 * at 1032 and 1033, for 1034 bytes in all.
	 */
	public byte[] DataToSend = new byte[1034],DataTemp;
	public FileInputStream fs;
	/**
	 * packet_zheng counts the full 1024-byte packets, packet_yu is the leftover byte count,
	 * packet_len is the total packet count, and packet_send is the number of packets the device
	 * has acknowledged.
	 */
	int packet_send=0,packet_zheng,packet_yu,packet_len;
	/**
	 * len keeps the length of the last frame built, so an error reply can resend DataToSend
	 * unchanged.
	 */
	int CRC16,len;
	Message msg2;
	public int baudRate;
    public byte stopBit,dataBit,parity,flowControl;

	public byte[] writeBuffer;
	public byte[] readBuffer;

	boolean boot=false;//用于记录是否随时进入bootlloader
	/**
	 * Allowed error replies before a download is aborted. Any '+OK' resets this to 5. Five errors
	 * in a row bring it to 0, and the sixth aborts the download and resets it.
	 */
	byte Retry_Times=5;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		MyApp.driver = new CH34xUARTDriver(
				(UsbManager) getSystemService(Context.USB_SERVICE), this,
				ACTION_USB_PERMISSION);

		PermissionUtils.verifyStoragePermissions(this);
		// Both send methods rewrite bytes 0 and 1, so these values last only until the first data
		// frame is built.
		DataToSend[0]=CMD.Begin;
		DataToSend[1]=CMD.Data;
		//外部存储路径
		mPath=Environment.getExternalStorageDirectory().getAbsolutePath()+"/iap/";


		File Folder=new File(mPath);
		if(!Folder.exists()){
			Folder.mkdirs();//创建文件夹
			Log.d(TAG, "onCreate: iap文件夹创建成功");
		}else {
			Log.d(TAG, "onCreate: iap文件夹已经存在");
		}

		bindID();
		bindListener();
		initUI();

		// Without USB host support the app can't work. The dialog can't be dismissed by touching
		// outside it, and confirming ends the process.
		if (!MyApp.driver.UsbFeatureSupported()) {
			Dialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle("提示")
					.setMessage("您的手机不支持USB HOST，请更换其他手机再试！")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
								                     int arg1) {
									System.exit(0);
								}
							}).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		// Keeps the screen on, so the display won't sleep during a long transfer.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		writeBuffer = new byte[512];
		readBuffer = new byte[512];
		isOpen = false;
		activity = this;

		String BuildDate="SampleUpData:20200221.202609";//编译日期
		txt_rec.append("示例科技公司"+"\n\n");
		txt_rec.append("技术支持：01234567890"+"\n\n");
		txt_rec.append("更多产品资讯敬请关注："+"\n\n");
		txt_rec.append("微信公众号："+"\n\n");
		txt_rec.append("“示例公众号”"+"\n\n");
		txt_rec.append("新浪微博："+"“示例微博”"+"\n\n");
		txt_rec.append("感谢使用本公司产品！\n");

		// The refresh button has no click listener here; it only shows this fixed build label.
		btnRefresh.setText(BuildDate);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// On return to the activity, asks again for USB permission if no device is connected. Only
		// the -2 result is reported to the user.
		if (!MyApp.driver.isConnected())
		{
			RetVal = MyApp.driver.ResumeUsbPermission();
			if (RetVal == 0)
			{
			} else if (RetVal == -2)
			{
				Toast.makeText(this, "获取权限失败!", Toast.LENGTH_SHORT).show();
			}
		}
	}



	private void initUI() {
		openButton.setEnabled(true);

		sp_file= findViewById(R.id.sp_file);//找到sp_file
		refreshSpinner();

		baudSpinner = findViewById(R.id.baudRateValue);
		ArrayAdapter<CharSequence> baudAdapter=ArrayAdapter.createFromResource(
				this, R.array.baud_rate, R.layout.my_spinner_textview);
		baudAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
		baudSpinner.setAdapter(baudAdapter);
		baudSpinner.setGravity(Gravity.CENTER_VERTICAL);
		// baudRate is also set directly below, so the field has a value before the selection
		// listener first runs.
		baudSpinner.setSelection(9);
		baudRate = 115200;


		stopSpinner = findViewById(R.id.stopBitValue);
		ArrayAdapter<CharSequence> stopAdapter = ArrayAdapter.createFromResource(
				this, R.array.stop_bits, R.layout.my_spinner_textview);
		stopAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
		stopSpinner.setAdapter(stopAdapter);
		stopSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
		stopBit = 1;


		dataSpinner = findViewById(R.id.dataBitValue);
		ArrayAdapter<CharSequence> dataAdapter = ArrayAdapter.createFromResource(
				this, R.array.data_bits, R.layout.my_spinner_textview);
		dataAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
		dataSpinner.setAdapter(dataAdapter);
		dataSpinner.setGravity(Gravity.CENTER);
		dataSpinner.setSelection(3);
		dataBit = 8;

		paritySpinner = findViewById(R.id.parityValue);
		ArrayAdapter<CharSequence> parityAdapter = ArrayAdapter.createFromResource(
				this, R.array.parity, R.layout.my_spinner_textview);
		parityAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
		paritySpinner.setAdapter(parityAdapter);
		paritySpinner.setGravity(Gravity.CENTER);
		parity = 0;

		// Listeners are attached after the defaults are set. Each selection parses the chosen text
		// into the matching field, and the next Open passes those fields to SetConfig.
		baudSpinner.setOnItemSelectedListener(new MyOnBaudSelectedListener());
		stopSpinner.setOnItemSelectedListener(new MyOnStopSelectedListener());
		dataSpinner.setOnItemSelectedListener(new MyOnDataSelectedListener());
		paritySpinner.setOnItemSelectedListener(new MyOnParitySelectedListener());
	}

	/**
	 * Lists the .bin files in mPath. When there are none, the spinner holds one empty entry and
	 * has no listener, so path keeps its earlier value, which is null if nothing was ever chosen.
	 */
	private void refreshSpinner() {
		ArrayList<File> fileAlllist = FileUtil.getFileList(mPath, new String[]{".bin"});

		if (fileAlllist.size()>0){
			//如果有就配置
			fileArray=new String[fileAlllist.size()];
			for(int j=0;j<fileAlllist.size();j++){
				fileArray[j]=fileAlllist.get(j).getName();
			}

			//配置相应的Spinner选择
			ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.item_select, fileArray);
			typeAdapter.setDropDownViewResource(R.layout.item_dropdown);
			sp_file.setPrompt("请选择文本文件");
			sp_file.setAdapter(typeAdapter);
			// Selecting index 0 lets FileSelectedListener set path to the first file without any
			// user action.
			sp_file.setSelection(0);
			sp_file.setOnItemSelectedListener(new FileSelectedListener());
		}else {
			fileArray=new String[1];
			fileArray[0]="";
			//配置相应的Spinner选择
			ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.item_select, fileArray);
			sp_file.setPrompt(null);
			sp_file.setAdapter(typeAdapter);
			sp_file.setOnItemSelectedListener(null);
		}
	}

	private void bindID() {
		txt_rec = findViewById(R.id.txt_rec);
		openButton = findViewById(R.id.open_device);
		clearButton = findViewById(R.id.btn_clear);
		btnBoot = findViewById(R.id.btn_boot);
		btnRefresh = findViewById(R.id.btn_refresh);
	}

	private void bindListener() {
		// bind the click listener to the buttons, the onClick function of myBtnClicker will
		// be called when a button is pressed
		openButton.setOnClickListener(myBtnClicker);
		clearButton.setOnClickListener(myBtnClicker);
		btnBoot.setOnClickListener(myBtnClicker);
	}

	private MyBtnClicker myBtnClicker = new MyBtnClicker();

	private class MyBtnClicker implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.open_device:
					// Open branch: -1 from ResumeUsbList means no device could be opened, 0 means
					// a device is open and can be set up, and any other value shows the permission
					// dialog.
					if (!isOpen)
					{
						RetVal = MyApp.driver.ResumeUsbList();
						if (RetVal == -1) // ResumeUsbList方法用于枚举CH34X设备以及打开相关设备
						{
							Toast.makeText(MainActivity.this, "打开设备失败!",
									Toast.LENGTH_SHORT).show();
							MyApp.driver.CloseDevice();

						} else if (RetVal == 0)
						{
							// If UART init fails, the method returns early. isOpen stays false and
							// no read thread is started.
							if(!MyApp.driver.UartInit())//对串口设备进行初始化操作
							{
								Toast.makeText(MainActivity.this, "设备初始化失败!",
										Toast.LENGTH_SHORT).show();
								Toast.makeText(MainActivity.this, "打开设备失败!",
										Toast.LENGTH_SHORT).show();

								return;
							}

							Toast.makeText(MainActivity.this, "打开设备成功！",
									Toast.LENGTH_SHORT).show();

							MyApp.driver.SetConfig(baudRate, dataBit,stopBit,
									parity, flowControl);//配置串口波特率，函数说明可参照编程手册
							isOpen = true;
							openButton.setText("Close");

							// This first read uses a local buffer that is then dropped, so
							// whatever it returns never reaches receive_data.
							byte[] buffer = new byte[4096];
							MyApp.driver.ReadData(buffer, 4096);//ReadData()从串口读取数据存放到缓冲区buffer中，最大读取长度4096
							readThread read = new readThread();
							// Started only after isOpen is set true, because the thread leaves its
							// loop as soon as it sees isOpen false.
							read.start();//开启读线程读取串口接收的数据
						} else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(
									activity);
							builder.setIcon(R.drawable.icon);
							builder.setTitle("未授权限");
							builder.setMessage("确认退出吗？");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog,
										                    int which)
										{
											System.exit(0);
										}
									});
							builder.setNegativeButton("返回",
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog,
										                    int which)
										{

										}
									});
							builder.show();
						}
					} else
					{
						openButton.setText("Open");
						isOpen = false;
						try
						{
							// isOpen is cleared before this pause, so the read loop, which checks
							// the flag before each read, has a chance to stop before CloseDevice
							// runs.
							Thread.sleep(200);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						MyApp.driver.CloseDevice();//关闭设备
					}

					break;

				case R.id.btn_clear:
					txt_rec.setText("");
					break;

				case R.id.btn_boot:
					// Resetting Status means the next '+OK' is read as the bootloader reply, even
					// if a download was in progress.
					Status=Boot;//每次进入bootloader开始新一轮下载
					RetVal = MyApp.driver.WriteData(CMD.BootLoader_CMD, 6);
					if (RetVal < 0) {
						Toast.makeText(MainActivity.this, "写失败!",Toast.LENGTH_SHORT).show();
					}
					break;

				default:
					break;
			}
		}
	}

	public class MyOnBaudSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
		                           long id)
		{
			String baudRateString = parent.getItemAtPosition(position).toString();
			baudRate=Integer.parseInt(baudRateString);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{

		}
	}

	public class MyOnStopSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
		                           long id)
		{
			String stopString = parent.getItemAtPosition(position).toString();
			stopBit=(byte) Integer.parseInt(stopString);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{

		}
	}

	public class MyOnDataSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
		                           long id)
		{
			String dataString = parent.getItemAtPosition(position).toString();
			dataBit=(byte) Integer.parseInt(dataString);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{

		}
	}

	public class MyOnParitySelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
		                           long id)
		{
			String parityString = parent.getItemAtPosition(position).toString();
			// Maps the shown names to 0 to 4. Any other text matches no branch and leaves parity
			// unchanged.
			if (parityString.compareTo("None")==0)
			{
				parity=0;
			}
			if (parityString.compareTo("Odd")==0)
			{
				parity=1;
			}
			if (parityString.compareTo("Even")==0)
			{
				parity=2;
			}
			if (parityString.compareTo("Mark")==0)
			{
				parity=3;
			}
			if (parityString.compareTo("Space")==0)
			{
				parity=4;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{

		}
	}

	public class MyOnFlowSelectedListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
		                           long id)
		{
			String flowString = parent.getItemAtPosition(position).toString();
			// Maps "None" to 0 and "CTS/RTS" to 1. Any other text leaves flowControl unchanged.
			if (flowString.compareTo("None")==0)
			{
				flowControl=0;
			}
			if (flowString.compareTo("CTS/RTS")==0)
			{
				flowControl=1;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0)
		{

		}
	}


	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the activity. Messages from the read thread are handled there, where views may be
	 * changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int enable=-1;

			// A what value of 1 carries a String to append to the log view.
			if (msg.what == 1) {
				txt_rec.append((String)msg.obj);
			}
			else if(msg.what == 2){
				switch ((String)msg.obj){
					case "enable_btnBoot":enable=2;break;
					case "disable_btnBoot":enable=1;break;
					case "enable_writeButton":enable=0;break;
					case "disable_writeButton":enable=3;break;
					default: enable=-1;break;
				}
			}

		}
	};

	private void refreshLogView(String msg)
	{

		txt_rec.append(msg);

		// refresh EditText and scroll to the end
		int offset = txt_rec.getLineCount() * txt_rec.getLineHeight();
		if(offset > txt_rec.getHeight())
		{
			txt_rec.scrollTo(0,offset-txt_rec.getHeight());
		}
	}

	/**
	 * Polls ReadData without pausing until isOpen turns false. Each read that returns data is
	 * handled at once in receive_data on this thread.
	 */
	private class readThread extends Thread
	{
		@Override
		public void run()
		{
			byte[] buffer = new byte[4096];
			while (true)
			{
				if (!isOpen)
				{
					break;
				}
				int length = MyApp.driver.ReadData(buffer, 4096);
				if (length > 0)
				{
					// The whole 4096-byte buffer is passed, not just the bytes read.
					// datarec.length is therefore always 4096. The bytes read are cleared after
					// each read, so no bytes from earlier reads remain past the latest read.
					receive_data(buffer);
					Arrays.fill(buffer, 0, length, (byte) 0);
				}
			}
		}
	}

	/**
	 * Runs on the read thread and classifies a received buffer by its first bytes. An error frame
	 * is checked first, then anything that isn't an OK frame is scanned for the download request,
	 * and last the OK frame is handled. Each case acts on the current Status.
	 */
	private void receive_data(byte[] datarec)//接收数据处理函数
	{
		byte[] datarec_valid;
		// Guarantees indexes 0 to 5 exist before the fixed header bytes are compared.
		if(datarec.length>=6) {//接收到的数据长度大于6个字节
			Message msg = Message.obtain();
			msg2 = Message.obtain();

			//获取错误帧，返回数据为（16进制）：-, E, R, R,0(boot区校验正确为1，其他为0),0xa4
			//检测到错误重试次数Retry_Times先减一，然后判断进入bootloader失败，还是数据传输错误（当前宏定义为1），或者是程序下载失败
			if(((datarec[0]=='-')& (datarec[1]=='E')&(datarec[2]=='R')&(datarec[3]=='R')&(datarec[4]==0)&(datarec[5]==(byte)0xa4))!=false) {
				//检测是否超出重试次数
				if (Retry_Times > 0) {
					Retry_Times--;
					if (Status == Boot) {//进入bootloader失败：报错并提醒重新进入bootloader
						Str="进入BootLoader失败，请重新进入\r\n";
						msg.what = 1;
						msg.obj = Str;
						mHandler.sendMessage(msg);
					} else if (Status == Downloading) {//传输数据错误
						Str = "数据传输错误，重新发送中\r\n";
						msg.what = 1;
						msg.obj = Str;
						mHandler.sendMessage(msg);
						// Resends the last frame built, with the same packet index and CRC, so
						// packet_send doesn't move.
						int RetVal =MyApp.driver.WriteData(DataToSend, len);//串口发送指令获取执行结果
						if (RetVal< 0) {
							runOnUiThread(() -> Toast.makeText(this, "写失败!",Toast.LENGTH_SHORT).show());
						}
					} else if (Status == Complete) {//程序下载失败
						Str = "程序下载失败，请重新下载\n";
						boot=false;
						packet_zheng=0;
						packet_yu=0;
						packet_send=0;
						msg = Message.obtain();
						msg.what = 1;
						msg.obj = Str;
						mHandler.sendMessage(msg);

						msg2 = Message.obtain();
						msg2.what = 2;
						msg2.obj = "disable_writeButton";
						mHandler.sendMessage(msg2);

						msg2 = Message.obtain();
						msg2.what = 2;
						msg2.obj = "enable_btnBoot";
						mHandler.sendMessageDelayed(msg2,500);

						try {
							// fs is closed, but the packet counters are zeroed here too, so a new
							// download needs a fresh request from the device.
							fs.close();//关闭输入流
						} catch (IOException e) {
							e.printStackTrace();
						}
						sp_file.findFocus();
					}
				} else {//重试超出上限：重新配置下载参数
					Retry_Times=5;
					Str="程序下载失败，请重新下载\n";
					boot=false;
					packet_zheng=0;
					packet_yu=0;
					packet_send=0;
					msg = Message.obtain();
					msg.what = 1;
					msg.obj = Str;
					mHandler.sendMessage(msg);

					msg2 = Message.obtain();
					msg2.what = 2;
					msg2.obj = "disable_writeButton";
					mHandler.sendMessage(msg2);

					msg2 = Message.obtain();
					msg2.what = 2;
					msg2.obj = "enable_btnBoot";
					mHandler.sendMessageDelayed(msg2,500);

					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					sp_file.findFocus();
				}
			} else if(((datarec[0]=='+')&(datarec[1]=='O')&(datarec[2]=='K')&(datarec[3]==(byte)0xcf)&(datarec[4]==0x75))==false){//不是OK回复，检查是否为下载指令
				int i=0;
				int count=0;
				datarec_valid=new byte[10];

				//解析数据的指令部分，并利用count获取的状态判断对应的任务——进入for循环的时候，要完全判断完指令是否完整到来才会执行下一步操作
				for(i=0;i<datarec.length;i++){
					if(datarec[i]=='*'){// 0x2a
						datarec_valid[0]=datarec[i];
						count=1;
					}else if((count==1)&(datarec[i]=='A')){ // 0x41
						datarec_valid[1]=datarec[i];
						count=2;

					}else if((count==2)&(datarec[i]=='S')){ // 0x53
						datarec_valid[2]=datarec[i];
						count=3;

					}else if((count==3)&(datarec[i]=='K')){ // 0x4b
						datarec_valid[3]=datarec[i];
						count=4;

					}else if((count==4)&(datarec[i]==(byte)0xef)){ //0xef
						datarec_valid[4]=datarec[i];
						count=5;

					}else if((count==5)&(datarec[i]=='$')){ //0x24
						datarec_valid[5]=datarec[i];
						count=6;

					}else {
						count=0;
					}
					//验证到正确的数据则提前退出验证，执行下一步
					if(count==6){
						break;
					}
				}

				// path is set only by FileSelectedListener. If no .bin file was ever selected it
				// is still null here, and the download command is ignored.
				if((count==6)&(isOpen)&(path!=null)) {
					try {//读取BIN文件
						if(fs!=null) {
							// Closes the stream left from any earlier attempt before the file is
							// reopened from its start.
							fs.close();//关闭上一次的输入流
						}
						fs= new FileInputStream(path);
						Str="接收到下载指令，文件共"+String.valueOf(fs.available())+"字节\n";
						msg = Message.obtain();
						msg.what = 1;
						msg.obj = Str;
						mHandler.sendMessage(msg);
						Str="";
						//将文件分包
						packet_zheng=fs.available()/1024;//得到数据包个数
						packet_yu=fs.available()%1024; //余数
						packet_send=0;
						Status=Downloading;//进入数据传输状态
						if(packet_yu==0) {
							packet_len=packet_zheng;
						}else {
							packet_len=packet_zheng+1;
						}
						// Sends packet 0 at once. Every later packet is sent only after the device
						// answers '+OK' to the one before.
						send_data_zheng();


					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}else if(((datarec[0]=='+')& (datarec[1]=='O')&(datarec[2]=='K')&(datarec[3]==(byte)0xcf)&(datarec[4]==0x75))!=false) {
				// Any OK reply ends a run of errors, so the retry budget starts over.
				Retry_Times=5;
				//接收到进入bootLoaer的回复
				if(Status==Boot) {
					Str="进入Bootloader成功\n";
					boot=true;
					msg = Message.obtain();
					msg.what = 1;
					msg.obj = Str;
					mHandler.sendMessage(msg);
				}else if(Status==Downloading) {
					// packet_send counts acknowledged packets. While it is below packet_zheng the
					// next full packet goes out, and when it reaches packet_zheng the remainder
					// packet goes out, if there is a remainder.
					packet_send++;
					Str="已下载"+Integer.toString(packet_send)+"K\n";
					msg = Message.obtain();
					msg.what = 1;
					msg.obj = Str;
					mHandler.sendMessage(msg);
					if(packet_send<packet_zheng) {
						send_data_zheng();
					}else if((packet_send==packet_zheng)&(packet_yu!=0)) {
						send_data_yu();
					}

					// The download is done once every packet is acknowledged. For 2500 bytes that
					// is packet_send 3, which equals packet_zheng + 1. For 2048 bytes it is
					// packet_send 2, which equals packet_zheng with no remainder. Status then
					// becomes Complete, and the next OK is read as the reply to App_CMD.
					if(((packet_send==(packet_zheng+1))|((packet_send==packet_zheng)&(packet_yu==0)))!=false) {
						Str="数据发送完毕\r\n";
						Status=Complete;
						msg = Message.obtain();
						msg.what = 1;
						msg.obj = Str;
						mHandler.sendMessage(msg);

						int retval = MyApp.driver.WriteData(CMD.App_CMD, 6);
						if (retval < 0) {
							runOnUiThread(() -> Toast.makeText(this, "写失败!",Toast.LENGTH_SHORT).show());
						}
					}
				}else if(Status==Complete) {
					Str="程序下载完毕,并跳转至APP\n";
					boot=false;
					packet_zheng=0;
					packet_yu=0;
					packet_send=0;
					msg = Message.obtain();
					msg.what = 1;
					msg.obj = Str;
					mHandler.sendMessage(msg);

					msg2 = Message.obtain();
					msg2.what = 2;
					msg2.obj = "disable_writeButton";
					mHandler.sendMessage(msg2);

					msg2 = Message.obtain();
					msg2.what = 2;
					msg2.obj = "enable_btnBoot";
					mHandler.sendMessageDelayed(msg2,500);

					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					sp_file.findFocus();
				}
			}
		}
	}
	/**
	 * Sends the next full packet. The read continues from the stream's current position, so
	 * packets go out in file order, and the packet index comes from packet_send.
	 */
	private void send_data_zheng(){
		try {
			DataTemp=new byte[1024];
			fs.read(DataTemp, 0, 1024);
			DataToSend[0]=(byte)0x7E;
			DataToSend[1]=(byte)0x7E;
			DataToSend[2]=(byte)0x5A;
			DataToSend[3]=(byte)0x01;
			// Packet index as two big-endian bytes. For example, 300 gives 1 and 44. Bytes 6 and 7
			// hold packet_len the same way.
			DataToSend[4]=(byte)(packet_send/256);
			DataToSend[5]=(byte)(packet_send%256);
			DataToSend[6]=(byte)(packet_len/256);
			DataToSend[7]=(byte)(packet_len%256);
			System.arraycopy(DataTemp, 0, DataToSend, 8, 1024);
			// The CRC covers header and payload, bytes 0 to 1031. It is stored high byte first.
			// For example, 4660 gives 18 then 52.
			CRC16=CRC16Util.calcCrc16(DataToSend,1032);
			DataToSend[1032]=(byte)(CRC16/256);//CRC高八位
			DataToSend[1033]=(byte)(CRC16%256);//CRC低八位
			len=1034;
			int RetVal = MyApp.driver.WriteData(DataToSend, len);
			if (RetVal < 0) {
				runOnUiThread(() -> Toast.makeText(this, "写失败!",Toast.LENGTH_SHORT).show());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the last, shorter packet. Bytes 6 and 7 carry the remainder length instead of the
	 * packet count. The frame keeps its full 1034 bytes, and the fresh array leaves the unused
	 * payload bytes as zero.
	 */
	private void send_data_yu(){
		try {

			// DataToSend is replaced by a new array here. The bytes set in onCreate are not in it,
			// but every byte the frame needs is written below.
			DataToSend=new byte[1034];
			DataTemp=new byte[packet_yu];
			fs.read(DataTemp, 0, packet_yu);
			DataToSend[0]=(byte)0x7E;
			DataToSend[1]=(byte)0x7E;
			DataToSend[2]=(byte)0x5A;
			DataToSend[3]=(byte)0x01;
			DataToSend[4]=(byte)(packet_send/256);
			DataToSend[5]=(byte)(packet_send%256);
			DataToSend[6]=(byte)(packet_yu/256);
			DataToSend[7]=(byte)(packet_yu%256);
			System.arraycopy(DataTemp, 0, DataToSend, 8, packet_yu);
			CRC16=CRC16Util.calcCrc16(DataToSend,1032);
			DataToSend[1032]=(byte)(CRC16/256);//CRC高八位
			DataToSend[1033]=(byte)(CRC16%256);//CRC低八位
			len=1034;
			int RetVal = MyApp.driver.WriteData(DataToSend, len);
			if (RetVal < 0) {
				runOnUiThread(() -> Toast.makeText(this, "写失败!",Toast.LENGTH_SHORT).show());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class FileSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Builds the full file path from the folder path and the chosen name, for example
			// mPath + "app.bin". The download request opens whatever path holds when it arrives.
			path=mPath+fileArray[position];
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}


}
