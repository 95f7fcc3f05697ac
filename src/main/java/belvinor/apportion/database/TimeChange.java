/*
 * Reacts to a clock change between a before and an after Calendar by working out which boundaries
 * the jump crossed and running the matching bookkeeping. count30Mi counts the half-hour points
 * crossed. pass30Mi, pass1Day and pass1MoForward turn that count and date-string comparisons into
 * flags. backTimeChange only shifts the stored last timestamps back. forwardTimeChangeAE200 shifts
 * them forward, backs up Acc30Mi data and runs the day and month totals, while the AE50 and
 * AE200Acc variants only back up accumulation data. Month logic uses the closing day from
 * AccTimeData, where 0 means the last day of the month.
 */
package belvinor.apportion.database;

import java.util.Calendar;

import belvinor.apportion.communication.XmlDeliverer;
import belvinor.apportion.database.data.Acc30MiLastData;
import belvinor.apportion.database.data.AccMLastDataRecord;
import belvinor.apportion.database.data.AccTimeData;
import belvinor.apportion.system.FileExistAccess;
import belvinor.apportion.system.FileManager;
import belvinor.apportion.system.FileTb;

/**
 * 時刻変更に関する処理を行う。
 */
public class TimeChange {


    /**
     * Added to the zero-based Calendar.MONTH to build one-based month values, and also used as a
     * one-month step around the closing day.
     */
    protected final static int MON_OFFSET = 1;

    /**
     * Sign for updateLastTime: BACK makes the half-hour gap negative and FORWARD keeps it
     * positive.
     */
    private final static int BACK = -1;
    private final static int FORWARD = 1;

    /**
     * InstanceManager参照。
     */
    private XmlDeliverer Manager;

    /**
     * FileManager参照。
     */
    private FileManager InsFileManager;

    /**
     * バックアップ。
     */
    private BackupProcess InsBackupProcess;

    /**
     * 積算の加算を行う。
     */
    private AccAdder InsAccAdder;

    /**
     * コンストラクタ。
     */
    private TimeChange() {
        super();
    }

    /**
     * コンストラクタ。
     */
    public TimeChange(XmlDeliverer xmlDeliverer) {
        this();
        InsFileManager = xmlDeliverer.InsFileManager;
        Manager = xmlDeliverer;
        // Each TimeChange builds its own BackupProcess, while the file manager and AccAdder are
        // shared with the deliverer.
        InsBackupProcess = new BackupProcess(Manager);
        InsAccAdder = xmlDeliverer.InsAccAdder;
    }

    /**
     * 時刻変更を処理。
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     */
    public void backTimeChange(Calendar before, Calendar after) {
        if (pass30Mi(before, after)) {
            System.out.println("[AppMan] backTimeChange pass30Mi true");
            // A backward change only moves the stored timestamps; it runs no totals or backups.
            updateLastTime(before, after, BACK);
        }
    }

    /**
     * 時刻変更を処理。
     *
     * AE200用
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     */
    public void forwardTimeChangeAE200(Calendar before, Calendar after) {

        int test10Min = 10;
        int beforeHour = before.get(Calendar.HOUR_OF_DAY);
        int beforeMin = before.get(Calendar.MINUTE);
        Calendar compBefore = (Calendar) before.clone();
        // One day before `before`; this is the date that gets totalled when the jump starts in the
        // first ten minutes after midnight.
        compBefore.add(Calendar.DAY_OF_MONTH, -1);

        if (pass30Mi(before, after)) {
            System.out.println("[AppMan] forwardTimeChangeAE200 pass30Mi true");
            updateLastTime(before, after, FORWARD);
            setAcc30Mi(after);
        }

        // When the jump starts between 00:00 and 00:09, both times are shifted back ten minutes
        // before comparing, so the day that just ended is totalled. Example: before day 2 00:05
        // and after day 3 08:00 compare as day 1 23:55 and day 3 07:50; the dates differ, so
        // totalDay runs for day 1.
        if (beforeHour == 0 && beforeMin >= 0 && beforeMin <= 9) {
            if (pass1Day(before, after, test10Min)) {
                System.out.println("[AppMan] forwardTimeChangeAE200 pass1Day-10 true");
                totalDay(compBefore);
            }
        } else {
            if (pass1Day(before, after)) {
                System.out.println("[AppMan] forwardTimeChangeAE200 pass1Day true");
                totalDay(before);
            }
        }

        // The month check uses the same ten-minute shift, so the total is for compBefore's closing
        // period and not before's.
        if (beforeHour == 0 && beforeMin >= 0 && beforeMin <= 9) {
            if (pass1MoForward(before, after, test10Min)) {
                System.out.println("[AppMan] forwardTimeChangeAE200 pass1MoForward-10 true");
                totalMo(compBefore);
            }
        } else {
            if (pass1MoForward(before, after)) {
                System.out.println("[AppMan] forwardTimeChangeAE200 pass1MoForward true");
                totalMo(before);
            }
        }


    }

    /**
     * 時刻変更を処理。
     *
     * AE200 積算用
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     */
    public void forwardTimeChangeAE200Acc(Calendar before, Calendar after) {

        // Unlike forwardTimeChangeAE200, this variant neither moves stored timestamps nor runs
        // totals; it only takes the Acc30Mi and AccD backups.
        if (pass30Mi(before, after)) {
            System.out.println("[AppMan] forwardTimeChangeAE200Acc pass30Mi true");
            setAcc30Mi(after);
        }

        if (pass1Day(before, after)) {
            System.out.println("[AppMan] forwardTimeChangeAE200Acc pass1Day true");
            setAccD(after);
        }

    }

    /**
     * 診時刻の1日判定処理。(Overload)
     *
     * AE200用
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     * @param test 判定をずらす分数 (各時刻から差し引く。)
     */
    public boolean pass1Day(Calendar before, Calendar after, int test) {
        // Both times are cloned so the caller's calendars keep their values; only the copies are
        // moved back by test minutes.
        Calendar pTestBefore = (Calendar) before.clone();
        pTestBefore.add(Calendar.MINUTE, -test);

        Calendar pTestAfter = (Calendar) after.clone();
        pTestAfter.add(Calendar.MINUTE, -test);

        return pass1Day(pTestBefore, pTestAfter);
    }

    /**
     * 診時刻の1ヶ月判定処理。(Overload)
     *
     * AE200用
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     * @param test 判定をずらす分数 (各時刻から差し引く。)
     */
    public boolean pass1MoForward(Calendar before, Calendar after, int test) {
        Calendar pTestBefore = (Calendar) before.clone();
        pTestBefore.add(Calendar.MINUTE, -test);

        Calendar pTestAfter = (Calendar) after.clone();
        pTestAfter.add(Calendar.MINUTE, -test);

        return pass1MoForward(pTestBefore, pTestAfter);
    }


    /**
     * 時刻変更を処理。
     *
     * AE50用
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     */
    public void forwardTimeChangeAE50(Calendar before, Calendar after) {

        if (pass30Mi(before, after)) {
            System.out.println("[AppMan] forwardTimeChangeAE50 pass30Mi true");
            // resumeTimeChange runs before the Acc30Mi backup, and only when at least one
            // half-hour point was crossed.
            InsAccAdder.resumeTimeChange();
            setAcc30Mi(after);
        }

        if (pass1Day(before, after)) {
            System.out.println("[AppMan] forwardTimeChangeAE50 pass1Day true");
            setAccD(after);
        }

    }

    /**
     * 時刻の30分判定処理。
     *
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     */
    public boolean pass30Mi(Calendar before, Calendar after) {
        return count30Mi(before, after) > 0;
    }


    /**
     * 時刻の1日判定処理。
     *
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     */
    public boolean pass1Day(Calendar before, Calendar after) {
        // Compares only the date strings, so the time of day is ignored and any change of date,
        // forward or back, counts as a pass.
        String beforeDateString = StringUtil.toDateString(before);
        String afterDateString = StringUtil.toDateString(after);
        return !(beforeDateString.equals(afterDateString));
    }

    /**
     * 時刻の1ヶ月判定処理。
     *
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     */
    public boolean pass1MoForward(Calendar before, Calendar after) {

        // 締め日を取得する
        int shimebi = new AccTimeData(InsFileManager).getDay();

        // 比較用のcalendarを設定
        Calendar comp = (Calendar) before.clone();
        // Builds comp as the day after the first closing day on or after `before`. Example with
        // shimebi 20: before on day 25 is past 20, so comp moves to the next month, day 20, then
        // day 21. Before on day 10 gives day 21 of the same month. With shimebi 0, comp is the
        // first day of the next month.
        if (shimebi == 0) {
            // 末日の時
            comp.set(Calendar.DATE, comp.getActualMaximum(Calendar.DAY_OF_MONTH));
        } else {
            // 締め日の時
            if (comp.get(Calendar.DAY_OF_MONTH) > shimebi) {
                comp.add(Calendar.MONTH, MON_OFFSET);
            }
            comp.set(Calendar.DATE, shimebi);
        }
        // 締め日の翌日に進める
        comp.add(Calendar.DATE, 1);

        String beforeDateString = StringUtil.toDateString(before);
        String compDateString = StringUtil.toDateString(comp);
        String afterDateString = StringUtil.toDateString(after);

        // The result is true only when comp's string sorts after before's and at or before
        // after's, so a backward change never passes.
        int toBefore = compDateString.compareTo(beforeDateString);
        int toAfter = compDateString.compareTo(afterDateString);

        // before < comp <= after
        return ((toBefore > 0) && (toAfter <= 0));
    }

    /**
     * 時刻変更時に積算間隔調整を行う必要があるかを判断する。
     * 30分点検出タイミング時に構成するAEのいずれかにAcc30Miが存在すれば、
     * 積算間隔調整を行わない。
     *
     * @param cal 判断する時刻
     * @return true : 積算間隔調整skip
     */
    public boolean isSkipApportion(Calendar cal) {

        // The time is first rounded to its nearest half-hour point, and that timestamp string is
        // what the file index is searched for.
        Calendar timeStamp = round30Mi(cal);
        int[] subNo = Manager.InsApportionManager.getEnableAeSubNo(false, false);

        // Returns at the first enabled AE whose Acc30Mi file exists; an AE with no index entry
        // (null name) is skipped.
        for (int i = 0; i < subNo.length; i++) {

            String timeString = StringUtil.toDateTimeString(timeStamp);

            String fileName = FileIndex.getInstance().getFileName(subNo[i], "Acc30Mi", timeString);
            if (fileName == null) {
                continue;
            }

            String folder = FileTb.FOLDER_APP_LOG_AE[subNo[i]];

            // The existence check goes through the file manager as a request; only Boolean.TRUE
            // counts, so null or FALSE is treated as absent.
            FileExistAccess request = new FileExistAccess(folder, fileName);
            InsFileManager.getRequest(request);

            if (Boolean.TRUE.equals(request.getExist())) {
                return true;
            }

        }
        return false;
    }

    /**
     * 30分単位に丸める。
     */
    private Calendar round30Mi(Calendar cal) {
        Calendar c = (Calendar) cal.clone();
        int min = c.get(Calendar.MINUTE);
        // Minutes 10-39 become :30, minutes 0-9 become :00 of the same hour, and minutes 40-59
        // become :00 of the next hour. Examples: 10:20 gives 10:30, 10:05 gives 10:00 and 10:45
        // gives 11:00.
        if (min >= 10 && min <= 39) {
            c.set(Calendar.MINUTE, 30);
        } else {
            c.set(Calendar.MINUTE, 0);
            if (min >= 40 && min <= 59) {
                c.add(Calendar.HOUR_OF_DAY, 1);
            }
        }
        return c;
    }

    /**
     * 間隔の30分数を計算。
     * 30分点の境界(0分、30分)を超えた個数と考えればいい。
     *
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     */
    public int count30Mi(Calendar before, Calendar after) {

        // before 時刻
        Calendar beforeCal = ApportionUtil.parseDateTime(
            new Integer(before.get(Calendar.YEAR)),
            new Integer(before.get(Calendar.MONTH) + MON_OFFSET),
            new Integer(before.get(Calendar.DATE)),
            new Integer(before.get(Calendar.HOUR_OF_DAY)),
            new Integer(before.get(Calendar.MINUTE)));

        // Each time is moved up to the next half-hour point unless it already sits on :00 or :30.
        // Example: before 10:10 becomes 10:30 and after 11:40 becomes 12:00; the 90-minute
        // difference gives a count of 3.
        int beforeMin = beforeCal.get(Calendar.MINUTE);
        if (beforeMin >= 31 && beforeMin <= 59) {
            beforeCal.add(Calendar.HOUR_OF_DAY, 1);
            beforeCal.set(Calendar.MINUTE, 0);
        } else if (beforeMin >= 1 && beforeMin <= 29) {
            beforeCal.set(Calendar.MINUTE, 30);
        }

        // after 時刻
        Calendar afterCal = ApportionUtil.parseDateTime(
            new Integer(after.get(Calendar.YEAR)),
            new Integer(after.get(Calendar.MONTH) + MON_OFFSET),
            new Integer(after.get(Calendar.DATE)),
            new Integer(after.get(Calendar.HOUR_OF_DAY)),
            new Integer(after.get(Calendar.MINUTE)));

        int afterMin = afterCal.get(Calendar.MINUTE);
        if (afterMin >= 31 && afterMin <= 59) {
            afterCal.add(Calendar.HOUR_OF_DAY, 1);
            afterCal.set(Calendar.MINUTE, 0);
        } else if (afterMin >= 1 && afterMin <= 29) {
            afterCal.set(Calendar.MINUTE, 30);
        }

        // Using the absolute difference makes the count the same for forward and backward changes;
        // integer division drops any remainder.
        int count = (int) (Math.abs(beforeCal.getTimeInMillis() - afterCal.getTimeInMillis())
                / 1000 / 60 / 30);

        System.out.println("[AppMan] count30Mi Count: " + count);
        return count;
    }

    /**
     * @param before 変更前の時刻
     * @param after 変更後の時刻
     * @param sign 進め/戻しを表す符号。
     */
    private void updateLastTime(Calendar before, Calendar after, int sign) {

        // If the last-data file cannot be opened, nothing is shifted or saved.
        Acc30MiLastData lastData = new Acc30MiLastData();
        if (!lastData.open(InsFileManager)) {
            return;
        }

        // Acc30MiLastData
        int gap = count30Mi(before, after) * 30 * sign;

        Calendar timeStamp = lastData.getTimeStamp();
        timeStamp.add(Calendar.MINUTE, gap);
        lastData.setTimeStamp(timeStamp);

        // AccMLastDataRecord
        int[][] mcAddress = lastData.getMcAddress();
        // For each address pair, all 20 timestamps (item kinds 1-5 times item ids 1-4) are moved
        // by the same gap as the top-level timestamp.
        for (int i = 0; i < mcAddress.length; i++) {

            AccMLastDataRecord record = lastData.getMcRecord(mcAddress[i][0], mcAddress[i][1]);
            for (int itemKind = 1; itemKind <= 5; itemKind++) {
                for (int itemId = 1; itemId <= 4; itemId++) {
                    Calendar ts = record.getTimeStamp(itemKind, itemId);
                    ts.add(Calendar.MINUTE, gap);
                    record.setTimeStamp(itemKind, itemId, ts);
                }
            }
        }

        // Saved once, after every timestamp has been shifted.
        lastData.save(InsFileManager);
    }

    /**
     * 累積値を取得して、一時保存。(Acc30Miファイル)。
     */
    public void setAcc30Mi(Calendar cal) {
        // The string names the kind of accumulation backup that AccAdder takes for this time;
        // setAccD passes "AccD" instead.
        InsAccAdder.backupAccData("Acc30Mi", cal);
    }

    /**
     * 累積値を取得して、一時保存。(AccDファイル)。
     */
    public void setAccD(Calendar cal) {
        InsAccAdder.backupAccData("AccD", cal);
    }

    /**
     * 時間外日累計を行う。
     * @param cal 呼び出し時点の現在時刻。
     */
    public void totalDay(Calendar cal) {
        // Only APPORTION_ENABLE gates the totals; the CENCONTROLLER check used by the sync code
        // does not apply here.
        if (!OdVersion.APPORTION_ENABLE) {
            return;
        }

        // The date is passed as a four-digit year, a one-based two-digit month and a two-digit
        // day, all left-padded.
        String[] target = new String[3];
        target[0] = StringUtil.padLeft(cal.get(Calendar.YEAR), 4);
        target[1] = StringUtil.padLeft(cal.get(Calendar.MONTH) + MON_OFFSET, 2);
        target[2] = StringUtil.padLeft(cal.get(Calendar.DATE), 2);

        // 日集計
        Manager.InsApportionManager.apportionTotalD(target);

        // バックアップ
        InsBackupProcess.backup(1);
    }

    /**
     * 時間外月累計を行う。
     *
     * @param cal 呼び出し時点の現在時刻。
     */
    public void totalMo(Calendar cal) {
        if (!OdVersion.APPORTION_ENABLE) {
            return;
        }

        // The month period runs from the day after one closing day to the next closing day. With
        // shimebi 20, a cal on day 10 gives the previous month's 21st to this month's 20th, and
        // day 25 gives this month's 21st to next month's 20th. With shimebi 0, the period runs
        // from day 1 to the last day of cal's month.
        int shimebi = new AccTimeData(InsFileManager).getDay();

        Calendar from = (Calendar) cal.clone();
        Calendar to = (Calendar) cal.clone();

        // The last day of cal's month is the default end day; it is used only when shimebi is 0
        // and is overwritten otherwise.
        String toDateString = StringUtil.padLeft(to.getActualMaximum(Calendar.DATE), 2);
        if (shimebi == 0) {
            // 末日
            from.set(Calendar.DATE, 1);
        } else {
            // 末日以外
            if (from.get(Calendar.DATE) <= shimebi) {
                from.add(Calendar.MONTH, -MON_OFFSET);
            }
            from.set(Calendar.DATE, shimebi + 1);

            if (to.get(Calendar.DATE) > shimebi) {
                to.add(Calendar.MONTH, +MON_OFFSET);
            }
            to.set(Calendar.DATE, shimebi);
            toDateString = StringUtil.padLeft(to.get(Calendar.DATE), 2);
        }

        String[] fromDate = new String[3];
        fromDate[0] = StringUtil.padLeft(from.get(Calendar.YEAR), 4);
        fromDate[1] = StringUtil.padLeft(from.get(Calendar.MONTH) + MON_OFFSET, 2);
        fromDate[2] = StringUtil.padLeft(from.get(Calendar.DATE), 2);

        String[] toDate = new String[3];
        toDate[0] = StringUtil.padLeft(to.get(Calendar.YEAR), 4);
        toDate[1] = StringUtil.padLeft(to.get(Calendar.MONTH) + MON_OFFSET, 2);
        toDate[2] = toDateString;

        Manager.InsApportionManager.apportionTotalMo(fromDate, toDate);

        // バックアップ
        InsBackupProcess.backup(2);
    }
}
