/*
 * Reads, writes and checks IC result records for the daily and monthly lists, choosing AppDData or
 * AppMoData by IS_DAILY. The entries of TmpList.record are attribute records that
 * IcApportionResultRecord converts to and from the AppDataRecord form of the data file, keyed by
 * address.
 */
package belvinor.apportion.database.maintenance;

import java.util.Calendar;

import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;

/**
 * IC監視採取済み監視データ一覧を構築するためのクラスです。
 * このクラスをもとに以下のクラスが派生します。
 * 
 * IcApportionDResultList
 * IcApportionMoResultList
 */
public abstract class IcApportionResultList extends ApportionResultList {

  protected boolean checkRecord(AttrTable TmpList) {
    // The loop stops at the first record that fails, whose message is already in TmpList; an empty
    // record list passes.
    for(int i=0; i<TmpList.record.size(); i++) {
      if(IcApportionResultRecord.getIcApportionResultRecord(TmpList,
      (AttrRecord)TmpList.record.elementAt(i)) == null) return false;
    }
    return true;
  }

  protected boolean resume(int AeSubNo, String FileName, AttrTable TmpList) {
    belvinor.apportion.database.data.AppData mae = null;
    if(IS_DAILY) {
      mae = new belvinor.apportion.database.data.AppDData();
    } else {
      mae = new belvinor.apportion.database.data.AppMoData();
    }

    // If the file cannot be opened nothing is added and true is still returned, so the caller sees
    // an empty list.
    if(mae.open(Manager.InsFileManager, AeSubNo, FileName)) {
      int adrI[] = mae.getAddress();
      for(int i=0; i<adrI.length; i++) {
        belvinor.apportion.database.data.AppDataRecord re = mae.getRecord(adrI[i]);
        TmpList.record.addElement(IcApportionResultRecord.getAttrRecord(re, adrI[i]));
      }
    }

    return true;
  }

  protected boolean backup(int AeSubNo, String FileName, Calendar DataTime, AttrTable TmpList) {
    belvinor.apportion.database.data.AppData ima = null;
    if(IS_DAILY) {
      ima = new belvinor.apportion.database.data.AppDData();
    } else {
      ima = new belvinor.apportion.database.data.AppMoData();
    }
    // The data object is cleared and given the list's date as its timestamp before any records are
    // set.
    ima.clear();
    ima.setTimeStamp(DataTime);

    AttrRecord re = null;
    for(int i=0; i<TmpList.record.size(); i++) {
      re = (AttrRecord) TmpList.record.elementAt(i);
      IcApportionResultRecord mk =
      IcApportionResultRecord.getIcApportionResultRecord(TmpList, re);
      ima.setRecord(mk.getAddress(), mk.getAppDataRecord());
    }
    // An empty record list saves nothing and fails the backup.
    if(ima.getAddress().length == 0) return false;

    return ima.save(Manager.InsFileManager, AeSubNo, FileName);
  }

}
