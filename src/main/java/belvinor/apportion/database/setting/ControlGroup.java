package belvinor.apportion.database.setting;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.OdVersion;
import belvinor.apportion.database.data.AppMcpData;

/**
 * 制御グループ設定・MCP管理情報
 */
public class ControlGroup
{
	/**
	 * Gives access to InsFileManager and InsApportionManager, which every load, refresh and save
	 * goes through.
	 */
	private XmlDeliverer Manager;

	/** 制御グループ (系統1～4) */
	public MnetGroupList InsMnetGroupList;

	/** エリアグループ (系統1～4) */
	public AreaGroupList InsAreaGroupList;

	/** MCP管理情報 (系統0～4) */
	public AppMcpData[] InsAppMcpData = new AppMcpData[5];

	/**
	 * Working copies of fetched data; each refresh(n) returns false when line n could not be
	 * fetched.
	 */
	private McList InsMcList = new McList();
	private McNameList InsMcNameList = new McNameList();
	private Measure InsMeasure = new Measure();
	private MeasureSelf InsMeasureSelf = new MeasureSelf();

	public ControlGroup(XmlDeliverer manager)
	{
		Manager = manager;
		InsMnetGroupList = new MnetGroupList(manager);
		InsAreaGroupList = new AreaGroupList(manager);
		// All five slots (index 0 to 4) are filled here, so resume and refreshMcp never meet a
		// null record.
		for (int i = 0; i < InsAppMcpData.length; i++)
		{
			InsAppMcpData[i] = new AppMcpData();
		}
	}

	/**
	 * 起動時に保存した設定を読み込む
	 */
	public void resume()
	{
		for (int i = 1; i <= 4; i++)
		{
			InsMnetGroupList.resume(Manager.InsFileManager, i);
			InsAreaGroupList.resume(Manager.InsFileManager, i);
		}
		for (int i = 0; i < InsAppMcpData.length; i++)
		{
			InsAppMcpData[i].open(Manager.InsFileManager, i);
		}
	}

	/**
	 * 制御グループ設定・MCP管理情報を読み込みに行く
	 */
	public void refresh()
	{
		refreshGroup();
		refreshMcp();
	}

	/**
	 * 制御グループ設定を読み込む
	 */
	public void refreshGroup()
	{
		InsMnetGroupList.refresh(Manager.InsFileManager);
		InsAreaGroupList.refresh(Manager.InsFileManager);
	}

	/**
	 * ＣＭＤで認識された計量計を設定 (アドレス0は自機の計量入力)
	 */
	public void refreshMcp()
	{
		if (!OdVersion.CENCONTROLLER)
		{
			return;
		}
		// Each number returned is used directly as an index into InsAppMcpData, so it must lie in
		// 0 to 4.
		int[] aeSubNo = Manager.InsApportionManager.getEnableAeSubNo(true, true);
		for (int i = 0; i < aeSubNo.length; i++)
		{
			int n = aeSubNo[i];
			// 取得に失敗した系統は前回の情報のまま
			if (!InsMcList.refresh(n) || !InsMcNameList.refresh(n) || !InsMeasure.refresh(n))
			{
				continue;
			}
			AppMcpData data = InsAppMcpData[n];
			// 内容が変わらなければ書き出さない
			String hash = data.getHash();
			// The hash is read before clear, so save gets the old content's hash rather than that
			// of the emptied record.
			data.clear();
			// If this fetch fails, address 0 stays empty but the record is still rebuilt and
			// saved.
			if (InsMeasureSelf.refresh(n))
			{
				MeasureSelfRecord self = InsMeasureSelf.getMeasureSelfRecord(n);
				for (int c = 1; c <= 4; c++)
				{
					// 計量単位のない入力は登録しない
					if (self.getUnit(c) != MeasureSelfRecord.UNIT_NONE)
					{
						data.setUnit(0, c, self.getUnit(c));
						data.setName(0, c, self.getName(c));
					}
				}
			}
			// Only addresses 1 to 50 that have a meter record are filled in. A missing measure
			// record gives UNIT_NONE for all four inputs, and a missing name record gives null
			// names.
			for (int address = 1; address <= 50; address++)
			{
				if (InsMcList.getMcRecord(n, address) == null)
				{
					continue;
				}
				MeasureRecord unit = InsMeasure.getMeasureRecord(n, address);
				McNameRecord name = InsMcNameList.getMcNameRecord(n, address);
				for (int c = 1; c <= 4; c++)
				{
					data.setUnit(address, c, (unit == null) ? MeasureRecord.UNIT_NONE : unit.getUnit(c));
					data.setName(address, c, (name == null) ? null : name.getName(c));
				}
			}
			data.save(Manager.InsFileManager, n, hash);
		}
		// IPのない系統はMCPなし
		for (int n = 1; n <= 4; n++)
		{
			if (Manager.InsApportionManager.getIP(n) == null && InsAppMcpData[n].getAddress().length > 0)
			{
				InsAppMcpData[n].clear();
				InsAppMcpData[n].save(Manager.InsFileManager, n, null);
			}
		}
	}
}
