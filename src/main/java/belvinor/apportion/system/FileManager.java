/*
 * Runs all file access on one FileThread. getRequest waits for the access to finish, setRequest
 * only buffers it, and mainControl restarts the thread if it has ended.
 */
package belvinor.apportion.system;

import java.util.Enumeration;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.InstanceRecord;

/**
 * ファイル管理クラス<br>
 * ファイルアクセスは全てこのクラスを通して FileThread で実行する
 */
public class FileManager {

	/**
	 * 配信制御
	 */
	private XmlDeliverer Manager;

	/**
	 * ファイルアクセス実行スレッド
	 */
	private FileThread InsFileThread;

	/**
	 * コンストラクタ
	 * 
	 * @param manager 配信制御
	 */
	public FileManager(XmlDeliverer manager) {
		Manager = manager;
		// Started here, so requests can be served as soon as the manager exists.
		InsFileThread = new FileThread();
		InsFileThread.start();
	}

	/**
	 * ファイルアクセス要求 (実行してから戻る)
	 * 
	 * @param fa FileAccess
	 */
	public void getRequest(FileAccess fa) {
		InsFileThread.setAccess(fa);
	}

	/**
	 * ファイルアクセス要求 (バッファに設定して戻る)
	 * 
	 * @param fa FileAccess
	 */
	public void setRequest(FileAccess fa) {
		InsFileThread.setAccessBuffer(fa);
	}

	/**
	 * 起動時処理<br>
	 * 登録されている各インスタンスの保存データを読み込む
	 */
	public void resume() {
		Enumeration e = Manager.ListInstanceList.StaticInstanceElements();
		while (e.hasMoreElements()) {
			InstanceRecord ir = (InstanceRecord)e.nextElement();
			// 同じインスタンスが2つのパスで登録されているので1回だけ
			if (ir.XmlPath.equals(XmlDeliverer.XMLPATH)) {
				ir.ins.resume();
			}
		}
	}

	/**
	 * 定周期処理<br>
	 * ファイルアクセス実行スレッドが終了していたら起動し直す
	 */
	public void mainControl() {
		// Checked on each cycle, so a thread that has ended is replaced and later requests go to
		// the new one.
		if (InsFileThread.isAlive() == false) {
			InsFileThread = new FileThread();
			InsFileThread.start();
		}
	}
}
