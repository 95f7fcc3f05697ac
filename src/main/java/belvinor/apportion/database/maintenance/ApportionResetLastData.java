/*
 * Validates and carries out two maintenance requests that clear stored last-value records in
 * Acc30MiLastData: one for IC records, one for MC records. The records are selected by AeSubNo,
 * plus Address for the MC request. The static check methods read an AttrRecord and report problems
 * through ApportionMaintenance.addMessage. The instance reset methods read the same record again
 * with Integer.valueOf and assume a check has already passed. Each reset opens the data file
 * through the owning maintenance object's file manager, sets the chosen records to null and saves.
 */
package belvinor.apportion.database.maintenance;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.data.Acc30MiLastData;

public class ApportionResetLastData
{
	public static final String MAINTENANCE_NAME_IC = "RESET_IC_LAST_DATA";
	public static final String MAINTENANCE_NAME_MCP = "RESET_MCP_LAST_DATA";

	// Insカラムの名前
	private static final String AE_SUB_NO = "AeSubNo";
	private static final String ADDRESS = "Address";

	// Insアプリケーションデータマネージャ
	private ApportionMaintenance InsApportionMaintenance;

	// コンストラクタ
	public ApportionResetLastData(ApportionMaintenance InsApportionMaintenance)
	{
		this.InsApportionMaintenance = InsApportionMaintenance;
	}

	// パラメータチェック(IC削除)
	public static boolean checkParamIc(AttrRecord InsAttrRecord)
	{
		// パラメータ分解
		String strAeSubNo = null;
		// A column other than AeSubNo or Maintenance gets a message but does not fail the check on
		// its own. Only a missing or unparsable AeSubNo makes this return false.
		for (int i = 0; i < InsAttrRecord.size(); i++)
		{
			String strColmn = InsAttrRecord.getAttrName(i);
			String strVale = InsAttrRecord.getAttrValue(i);
			if (AE_SUB_NO.equals(strColmn))
			{
				strAeSubNo = strVale;
			}
			else if (!"Maintenance".equals(strColmn))
			{
				// エラーメッセージセット
				ApportionMaintenance.addMessage(InsAttrRecord, strColmn, "0101");
			}
		}

		if (strAeSubNo == null)
		{
			// エラーメッセージセット
			ApportionMaintenance.addMessage(InsAttrRecord, AE_SUB_NO, "0102");
			return false;
		}
		// The IC check passes false to parseAeSubNo, while the MCP check and the restore check
		// pass true.
		if (ApportionUtil.parseAeSubNo(strAeSubNo, false) == null)
		{
			// エラーメッセージセット
			ApportionMaintenance.addMessage(InsAttrRecord, "AeSubNo["+ strAeSubNo + "]", "0201");
			return false;
		}
		return true;
	}

	// パラメータチェック(MCP削除)
	public static boolean checkParamMcp(AttrRecord InsAttrRecord)
	{
		// パラメータ分解
		String strAeSubNo = null;
		String strAdrs = null;
		for (int i = 0; i < InsAttrRecord.size(); i++)
		{
			String strColmn = InsAttrRecord.getAttrName(i);
			String strVale = InsAttrRecord.getAttrValue(i);
			if (AE_SUB_NO.equals(strColmn))
			{
				strAeSubNo = strVale;
			}
			else if (ADDRESS.equals(strColmn))
			{
				strAdrs = strVale;
			}
			else if (!"Maintenance".equals(strColmn))
			{
				// エラーメッセージセット
				ApportionMaintenance.addMessage(InsAttrRecord, strColmn, "0101");
			}
		}

		// A missing AeSubNo is reported before a missing Address, and only the first missing
		// column gets a message.
		if (strAeSubNo == null)
		{
			// エラーメッセージセット
			ApportionMaintenance.addMessage(InsAttrRecord, AE_SUB_NO, "0102");
			return false;
		}
		if (strAdrs == null)
		{
			// エラーメッセージセット
			ApportionMaintenance.addMessage(InsAttrRecord, ADDRESS, "0102");
			return false;
		}
		if (ApportionUtil.parseAeSubNo(strAeSubNo, true) == null)
		{
			// エラーメッセージセット
			ApportionMaintenance.addMessage(InsAttrRecord, "AeSubNo["+ strAeSubNo + "]", "0201");
			return false;
		}
		if (ApportionUtil.parseMcAddress(strAdrs) == null)
		{
			// エラーメッセージセット
			ApportionMaintenance.addMessage(InsAttrRecord, "Address["+ strAdrs + "]", "0201");
			return false;
		}
		return true;
	}

	// IC前回値ファイルリセット
	public boolean resetIcLastData(AttrRecord InsAttrRecord)
	{
		InsApportionMaintenance.setMaxProgressCount(1);

		// パラメータ分解
		Integer objAeSubNo = null;
		for (int i = 0; i < InsAttrRecord.size(); i++)
		{
			String strColmn = InsAttrRecord.getAttrName(i);
			String strVale = InsAttrRecord.getAttrValue(i);
			if (AE_SUB_NO.equals(strColmn))
			{
				// Call this only after checkParamIc has returned true. If AeSubNo is absent,
				// objAeSubNo stays null and the log line below dereferences it. A non-numeric
				// value throws NumberFormatException.
				objAeSubNo = Integer.valueOf(strVale);
			}
		}
		System.out.println("[AppMainte] ResetIcLastData: AE=" + objAeSubNo.intValue());

		Acc30MiLastData InsAcc30MiLastData = new Acc30MiLastData();
		if (InsAcc30MiLastData.open(InsApportionMaintenance.InsFileManager))
		{
			// 全ICを更新
			for (int i = 1; i <= 50; i++)
			{
				InsAcc30MiLastData.setIcRecord(objAeSubNo, i, null);
			}
			// The result is the save outcome. If open fails, nothing is changed and false is
			// returned.
			return InsAcc30MiLastData.save(InsApportionMaintenance.InsFileManager);
		}
		return false;
	}

	// MCP前回値ファイルリセット
	public boolean resetMcpLastData(AttrRecord InsAttrRecord)
	{
		InsApportionMaintenance.setMaxProgressCount(1);

		// パラメータ分解
		Integer objAeSubNo = null;
		Integer objAdrs = null;
		for (int i = 0; i < InsAttrRecord.size(); i++)
		{
			String strColmn = InsAttrRecord.getAttrName(i);
			String strVale = InsAttrRecord.getAttrValue(i);
			if (AE_SUB_NO.equals(strColmn))
			{
				objAeSubNo = Integer.valueOf(strVale);
			}
			else if (ADDRESS.equals(strColmn))
			{
				// Address must also be numeric here, even though the non-connected branch below
				// never uses it.
				objAdrs = Integer.valueOf(strVale);
			}
		}
		System.out.println("[AppMainte] ResetMcpLastData: AE=" + objAeSubNo.intValue()
			+", ADRS=" + objAdrs.intValue());

		Acc30MiLastData InsAcc30MiLastData = new Acc30MiLastData();
		if (InsAcc30MiLastData.open(InsApportionMaintenance.InsFileManager))
		{
			// With a meter connection, only the requested address is cleared. Otherwise addresses
			// 0 to 50 inclusive are cleared, which is 51 records, and the Address value is
			// ignored.
			if (InsApportionMaintenance.isMeterConnection())
			{
				// 指定されたMCを削除
				InsAcc30MiLastData.setMcRecord(objAeSubNo, objAdrs, null);
			}
			else
			{
				// 全アドレスのMCを削除
				for (int i = 0; i <= 50; i++)
				{
					InsAcc30MiLastData.setMcRecord(objAeSubNo, i, null);
				}
			}
			return InsAcc30MiLastData.save(InsApportionMaintenance.InsFileManager);
		}
		return false;
	}
}
