/*
 * Runs one background thread that calls mainControl on the timer and GUI managers, then on every
 * active and static instance registered under XmlDeliverer.XMLPATH, then on the file manager, and
 * then sleeps for 200 ms. Manager must be set through the XmlDeliverer constructor before start.
 * Each step sits in its own try, so a failure skips only that step.
 */
package belvinor.apportion.database;

import java.util.Enumeration;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.system.SystemInfo;

public class OdMain implements Runnable
{
	//****** 静的定義 ********************************************
	private static final long		MAININTERVAL	= 200; //	maincontrol実行タイミング

	//****** メンバ *********************************************
	public	XmlDeliverer	Manager = null;			//	自分が属するXmlDeliverer
	/**
	 * Non-null once start has run, which keeps start from launching a second thread.
	 */
	private	Thread			kick = null;

	//****** コンストラクタ *************************************
	public OdMain()
	{
		Manager = null;
		kick = null;
	}
	public OdMain(XmlDeliverer tp)
	{
		this();
		Manager = tp;
	}

	//****** スレッド動作定義 ***********************************
	public void run()
	{
		// スレッド名を出力
		try
		{
			SystemInfo.OutputThread(getClass().getName());
		}
		catch (Exception ex)
		{
		}

		boolean			stopSwitch;			//	一定時間止まるかどうか
		try
		{
			while (true)
			{
				stopSwitch = true;

				//	マネージャに対するmaincontrol実行（直下の子供）
				try{Manager.InsTimerManager.mainControl();	}catch(Exception ex){}
				try{Manager.InsGUIManager.mainControl();	}catch(Exception ex){}

				//	インスタンスに対する実行
				try
				{
					Enumeration	eInsList = Manager.ListInstanceList.InstanceElements();
					InstanceRecord ir;
					while (eInsList.hasMoreElements())
					{
						// An exception from one instance's mainControl does not end the walk for this pass.
						ir = (InstanceRecord)eInsList.nextElement();
						// Records registered under another path are skipped.
						if (ir.XmlPath.equals(XmlDeliverer.XMLPATH))
						{
							try
							{
								ir.ins.mainControl();
							}
							catch(RuntimeException e)
							{
								System.out.println("main exc :"+e.getMessage());
								System.out.println(ir.ins == null ? "null" : ir.ins.getClass().getName());
							}
						}
					}
				}
				catch(Exception ex){}

				try
				{
					Enumeration	eInsList = Manager.ListInstanceList.StaticInstanceElements();
					InstanceRecord ir;
					while (eInsList.hasMoreElements())
					{
						ir = (InstanceRecord)eInsList.nextElement();
						if (ir.XmlPath.equals(XmlDeliverer.XMLPATH))
						{
							try
							{
								ir.ins.mainControl();
							}
							catch(RuntimeException e)
							{
								System.out.println("main exc :"+e.getMessage());
								System.out.println(ir.ins.getClass().getName());
							}
						}
					}
				}
				catch(Exception ex){}

				try{Manager.InsFileManager.mainControl();	}catch(Exception ex){}
				
				//	一定時間止まる
				if (stopSwitch == true)
				{
					try
					{
						Thread.sleep(MAININTERVAL);
					}
					catch (InterruptedException e){}
				}
			}
		}
		catch (Error ex)
		{
			// An Error anywhere in the loop ends it, and the thread with it, after the trace is
			// printed.
			ex.printStackTrace();
		}
	}

	/**
	 * A second call does nothing, even after the thread has ended.
	 */
	public void start()
	{
		if (kick == null)
		{
			kick = new Thread(this);
			kick.start();
		}
	}
}
