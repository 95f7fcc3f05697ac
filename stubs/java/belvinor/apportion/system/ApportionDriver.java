package belvinor.apportion.system;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import belvinor.apportion.database.ByteArrayUtil;
import belvinor.apportion.database.data.AbstractData;
import belvinor.apportion.database.data.Acc30MiData;
import belvinor.apportion.database.data.Acc30MiLastData;
import belvinor.apportion.database.data.AccDData;
import belvinor.apportion.database.data.AccDLastData;
import belvinor.apportion.database.data.AccData;
import belvinor.apportion.database.data.AccDataRecord;
import belvinor.apportion.database.data.AccLastData;
import belvinor.apportion.database.data.AccLastDataRecord;
import belvinor.apportion.database.data.AccM30MiData;
import belvinor.apportion.database.data.AccMDData;
import belvinor.apportion.database.data.AccMData;
import belvinor.apportion.database.data.AccMDataRecord;
import belvinor.apportion.database.data.AccMLastDataRecord;
import belvinor.apportion.database.data.App30MiData;
import belvinor.apportion.database.data.AppB30MiData;
import belvinor.apportion.database.data.AppBDataRecord;
import belvinor.apportion.database.data.AppBMDataRecord;
import belvinor.apportion.database.data.AppDData;
import belvinor.apportion.database.data.AppData;
import belvinor.apportion.database.data.AppDataRecord;
import belvinor.apportion.database.data.AppM30MiData;
import belvinor.apportion.database.data.AppMDData;
import belvinor.apportion.database.data.AppMData;
import belvinor.apportion.database.data.AppMDataRecord;
import belvinor.apportion.database.data.AppMMoData;
import belvinor.apportion.database.data.AppMoData;

/**
 * 按分計算ドライバ<br>
 * Stand-in for the controller's native apportionment library (in libjni.so, reached through
 * static synchronized native methods like MnetDriver's). It calculates in Java from the files the
 * caller names, reads and writes them at once with java.io (the callers open the results as soon
 * as a call returns) and uses the project's data classes for the layouts. Rules, with the choices
 * the callers leave open (notes/apportion-driver.md):<br>
 * - A meter channel's energy is its count since Acc*_Last (mod 10^8, 0.01 units) x 10^7, in the
 * App unit 1e-9 kWh. It goes to the ICs linked to it by App_MC_IC (IC side) and to the IC/AIC
 * members of the App_OC_IC blocks of the OC/OS/PU units linked by App_MC_OC/App_MC_PU (OC side).<br>
 * - Standby (StandbyMode ON): P [W] x hours since the meter's Last time, shared over the cores by
 * energy and capped by it; an OC/PU unit's P is shared equally by its members. The rest goes by run
 * weight: IC Fan x fan minutes (IcMode FAN_ON); OC by OcMode, or AocMode when an A-control unit
 * (1-50) is on the meter: save value, Cool x thermo minutes or Cool x fan minutes. Without weight
 * it goes to the standby columns by P (equally without P). A meter on both sides gives the IC side
 * Fan x fan minutes (as energy, capped) and the OC side the rest. Shares are rounded cumulatively,
 * so they add up to the meter's energy exactly.<br>
 * - Meters sharing a receiver form a group. A group is calculated only when each meter has its
 * value (or none in Last: a new base) and each receiver with a Last value has its current one; else
 * it gets ERROR and -1 and Last stays, so the next calculated pass carries the energy over with
 * status CARRYOVER (a meter's Last time before the previous slot). A group with no meter reading
 * both now and in Last gets -1 and not set.<br>
 * - Without meters (accM null) App holds the weights themselves as parameters; no AppM is made.<br>
 * - A 30-minute file of the same time already in the folder is added in (AM sends the difference).<br>
 * - Sums add the newest file of each time stamp, skipping -1; the status is the first present of
 * ERROR, MAINTAINED, CARRYOVER, NORMAL; ApportionNo the largest. A file without records is not
 * written.<br>
 * Write order for PowercutResume: App/AppM with No. N (Last's + 1), AppB30Mi_Temp, Last, AppB30Mi.
 */
public class ApportionDriver {

	private static final int IC = 0;
	private static final int OC = 1;
	private static final int[] IC_DEFAULT = { 0, 0, 5 };
	private static final long B_WRAP = 1000000000000000000L;

	private ApportionDriver() {
	}

	/**
	 * 按分計算
	 * @param date 按分時刻{年, 月, 日, 時(1-24), 分}。時・分が0の場合は日按分
	 * @param acc Acc30Mi/AccD(系統1-4)
	 * @param accM AccM30Mi/AccMD(系統0-4)。メーター接続なしの場合はnull
	 * @param app 作成するApp30Mi/AppD(系統1-4)
	 * @param appM 作成するAppM30Mi/AppMD(系統0-4)
	 * @param last Acc30Mi_Last/AccD_Last
	 * @param appB AppB30Mi(系統0-4)。日按分はnull
	 */
	public static synchronized void ApportionCalc(int[] date, String[] acc, String[] accM,
			String[] app, String[] appM, String last, String[] appB) {
		try {
			calc(date, acc, accM, app, appM, last, appB);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 日集計(App30Mi→AppD, AppM30Mi→AppMD)
	 * @param date 集計日{年, 月, 日}
	 * @param appD AppD(系統1-4)
	 * @param appMD AppMD(系統0-4)
	 */
	public static synchronized void ApportionSumDay(int[] date, String[] appD, String[] appMD) {
		try {
			long d = key(date[0], date[1], date[2], 0, 0);
			Calendar t = time(date[0], date[1], date[2], 0, 0);
			for (int k = 0; k <= 4; k++) {
				if (k > 0) {
					sum(FileTb.FOLDER_APP_LOG_AE[k] + "App30Mi", App30MiData::new, d, d + 2400, new AppDData(), appD[k - 1], t);
				}
				sum(FileTb.FOLDER_APP_LOG_AE[k] + "AppM30Mi", AppM30MiData::new, d, d + 2400, new AppMDData(), appMD[k], t);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 月集計(AppD→AppMo, AppMD→AppMMo)
	 * @param from 集計開始日{年, 月, 日}
	 * @param to 集計終了日{年, 月, 日}
	 * @param appMo AppMo(系統1-4)
	 * @param appMMo AppMMo(系統0-4)
	 */
	public static synchronized void ApportionSumMonth(int[] from, int[] to, String[] appMo, String[] appMMo) {
		try {
			long lo = key(from[0], from[1], from[2], 0, 0), hi = key(to[0], to[1], to[2], 0, 0);
			Calendar t = time(to[0], to[1], 1, 0, 0);
			for (int k = 0; k <= 4; k++) {
				if (k > 0) {
					sum(FileTb.FOLDER_APP_LOG_AE[k] + "AppD", AppDData::new, lo, hi, new AppMoData(), appMo[k - 1], t);
				}
				sum(FileTb.FOLDER_APP_LOG_AE[k] + "AppMD", AppMDData::new, lo, hi, new AppMMoData(), appMMo[k], t);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void calc(int[] date, String[] acc, String[] accM, String[] app, String[] appM,
			String last, String[] appB) throws Exception {
		boolean day = (date[3] == 0) && (date[4] == 0);
		Calendar now = time(date[0], date[1], date[2], date[3], date[4]);
		Calendar prev = (Calendar) now.clone();
		prev.add(day ? Calendar.DATE : Calendar.MINUTE, day ? -1 : -30);
		AccLastData L = day ? new AccDLastData() : new Acc30MiLastData();
		if (!load(L, last)) L.clear();
		int no = L.getApportionNo() + 1;
		// App_SET: [1] MeterConnection, [3] OcMode, [4] AocMode, [5] OcStandbyMode, [6] IcMode, [7] IcStandbyMode
		byte[] set = bytes(FileTb.FOLDER_APP_DATA + "App_SET");
		if ((set == null) || (set.length < 8)) set = new byte[] { 1, 1, 0, 0, 0, 1, 1, 1 };

		AccData[] A = new AccData[5];
		AccMData[] M = new AccMData[5];
		AppData[] out = new AppData[5];
		AppMData[] outM = new AppMData[5];
		Map<Integer, int[]> coef = new HashMap<Integer, int[]>();
		Map<Integer, int[]> ocSb = new HashMap<Integer, int[]>(), puSb = new HashMap<Integer, int[]>();
		List<int[]> ref = new ArrayList<int[]>();
		for (int n = 0; n <= 4; n++) {
			A[n] = day ? new AccDData() : new Acc30MiData();
			if ((n == 0) || !load(A[n], acc[n - 1])) A[n].clear();
			M[n] = day ? new AccMDData() : new AccM30MiData();
			if ((accM == null) || !load(M[n], accM[n])) M[n].clear();
			out[n] = day ? new AppDData() : new App30MiData();
			outM[n] = day ? new AppMDData() : new AppM30MiData();
			String dir = FileTb.FOLDER_APP_DATA_AE[n];
			recs(coef, n, dir + "App_IC", 13);
			recs(ocSb, n, dir + "App_OC", 5);
			recs(puSb, n, dir + "App_PU", 5);
			// App_OC_IC: blocks {OC address, count, count x {address, model}} as {n, OC, address, model}
			byte[] b = bytes(dir + "App_OC_IC");
			for (int i = 1; (b != null) && (b[0] == 0) && (i + 2 <= b.length); i += 2 + 2 * (b[i + 1] & 0xFF)) {
				for (int j = i + 2; (j < i + 2 + 2 * (b[i + 1] & 0xFF)) && (j + 2 <= b.length); j += 2) {
					ref.add(new int[] { n, b[i] & 0xFF, b[j] & 0xFF, b[j + 1] & 0xFF });
				}
			}
			for (int a : A[n].getAddress()) rec(out[n], a);
		}
		for (int[] x : L.getIcAddress()) {
			if ((x[0] >= 1) && (x[0] <= 4)) rec(out[x[0]], x[1]);
		}

		if (accM == null) {
			// メーター接続なし: the run weights themselves, for every IC known to Acc or Last
			for (int n = 1; n <= 4; n++) {
				for (int a : out[n].getAddress()) {
					for (int c = 1; c <= 5; c++) {
						for (int side = IC; side <= OC; side++) {
							int rs = side << 16 | n << 8 | a;
							long[] d = delta(A, L, rs, c);
							int mode = (side == IC) ? set[6] : aic(ref, n, a) ? set[4] : set[3];
							AccDataRecord r = A[n].getRecord(a);
							boolean has = (r != null) && (((side == IC) || (mode == 2)) ? r.getFanTime(c) : (mode == 1) ? r.getThermoTime(c) : r.getSaveValue(c)) >= 0;
							put(out[n].getRecord(a), side, c, ((d == null) || !has) ? -1 : Math.round(weight(side, mode, cf(coef, rs), d)),
									-1, (byte) ((d == null) ? 1 : has ? 0 : -1));
							if (d != null) advance(A, L, rs, c);
						}
					}
				}
			}
		} else {
			// Receivers of each meter key (k << 16 | address << 8 | count): key side << 16 | n << 8 | address -> standby W
			Map<Integer, Map<Integer, Double>> links = new LinkedHashMap<Integer, Map<Integer, Double>>();
			Set<Integer> aCtrl = new HashSet<Integer>();
			byte[] mcIc = bytes(FileTb.FOLDER_APP_DATA + "App_MC_IC");
			byte[] mcOc = bytes(FileTb.FOLDER_APP_DATA + "App_MC_OC");
			byte[] mcPu = bytes(FileTb.FOLDER_APP_DATA + "App_MC_PU");
			for (int n = 1; n <= 4; n++) {
				for (int u = 1; u <= 100; u++) {
					int m = (u <= 50) ? meter(mcIc, (n - 1) * 50 + u - 1) : -1;
					if (m >= 0) link(links, m, IC << 16 | n << 8 | u, (set[7] == 1) ? cf(coef, n << 8 | u)[2] : 0);
					m = meter(mcOc, (n - 1) * 100 + u - 1);
					if (m >= 0) unit(links, m, ref, n, u, (set[5] == 1) ? sb(ocSb, n, u, 70) : 0);
					if ((m >= 0) && (u <= 50)) aCtrl.add(m);
					m = (u > 50) ? meter(mcPu, (n - 1) * 50 + u - 51) : -1;
					if (m >= 0) unit(links, m, ref, n, u, (set[5] == 1) ? sb(puSb, n, u, 7) : 0);
				}
			}
			Set<Integer> keys = new LinkedHashSet<Integer>(links.keySet());
			for (int k = 0; k <= 4; k++) {
				for (int ad : M[k].getAddress()) {
					for (int ch = 1; ch <= 4; ch++) keys.add(k << 16 | ad << 8 | ch);
				}
			}
			for (int[] x : L.getMcAddress()) {
				for (int ch = 1; ch <= 4; ch++) keys.add(x[0] << 16 | x[1] << 8 | ch);
			}
			Integer[] ms = keys.toArray(new Integer[0]);
			long[][] cur = new long[ms.length][6], lst = new long[ms.length][6], e = new long[ms.length][6];
			Calendar[][] ts = new Calendar[ms.length][6];
			for (int i = 0; i < ms.length; i++) {
				int k = ms[i] >> 16, ad = ms[i] >> 8 & 0xFF, ch = ms[i] & 0xFF;
				AccMDataRecord r = M[k].getRecord(ad);
				AccMLastDataRecord l = L.getMcRecord(k, ad);
				for (int c = 1; c <= 5; c++) {
					cur[i][c] = (r == null) ? -1 : r.getMeterValue(c, ch);
					lst[i][c] = (l == null) ? -1 : l.getMeterValue(c, ch);
					ts[i][c] = (l == null) ? null : l.getTimeStamp(c, ch);
					e[i][c] = ((cur[i][c] < 0) || (lst[i][c] < 0)) ? 0 : Math.floorMod(cur[i][c] - lst[i][c], 100000000L) * 10000000L;
					e[i][0] += e[i][c];
				}
			}
			for (int c = 1; c <= 5; c++) {
				// group the meters that share a receiver, then see whether each group can be calculated
				int[] par = new int[ms.length];
				Map<Integer, Integer> owner = new HashMap<Integer, Integer>();
				Map<Integer, long[]> dl = new HashMap<Integer, long[]>();
				for (int i = 0; i < ms.length; i++) {
					par[i] = i;
					for (int rs : links.getOrDefault(ms[i], Collections.<Integer, Double>emptyMap()).keySet()) {
						Integer o = owner.put(rs, i);
						if (o != null) par[find(par, o)] = find(par, i);
						dl.put(rs, delta(A, L, rs, c));
					}
				}
				boolean[] bad = new boolean[ms.length], carry = new boolean[ms.length], live = new boolean[ms.length];
				for (int i = 0; i < ms.length; i++) {
					int r = find(par, i);
					bad[r] |= (cur[i][c] < 0) && (lst[i][c] >= 0);
					carry[r] |= (lst[i][c] >= 0) && ts[i][c].before(prev);
					live[r] |= (lst[i][c] >= 0) && (cur[i][c] >= 0);
					for (int rs : links.getOrDefault(ms[i], Collections.<Integer, Double>emptyMap()).keySet()) {
						bad[r] |= dl.get(rs) == null;
					}
				}
				for (int i = 0; i < ms.length; i++) {
					int r = find(par, i), k = ms[i] >> 16, ad = ms[i] >> 8 & 0xFF, ch = ms[i] & 0xFF;
					byte st = (byte) (bad[r] ? 1 : !live[r] ? -1 : carry[r] ? 3 : 0);
					boolean ok = !bad[r] && live[r];
					putM(recM(outM[k], ad), c, ch, (ok && (lst[i][c] >= 0)) ? e[i][c] : -1, (byte) (((lst[i][c] < 0) && !bad[r]) ? -1 : st));
					Map<Integer, Double> lk = links.getOrDefault(ms[i], Collections.<Integer, Double>emptyMap());
					int nr = lk.size(), j = 0;
					int[] rk = new int[nr], sd = new int[nr];
					double[] p = new double[nr], w = new double[nr];
					double pt = 0, wi = 0, wo = 0;
					boolean bi = false, bo = false;
					for (Map.Entry<Integer, Double> x : lk.entrySet()) {
						rk[j] = x.getKey();
						sd[j] = rk[j] >> 16;
						p[j] = x.getValue();
						pt += p[j];
						w[j] = ok ? weight(sd[j], (sd[j] == IC) ? set[6] : aCtrl.contains(ms[i]) ? set[4] : set[3], cf(coef, rk[j]), dl.get(rk[j])) : 0;
						if (sd[j] == IC) {
							wi += w[j];
							bi = true;
						} else {
							wo += w[j];
							bo = true;
						}
						j++;
					}
					// standby first (P x hours, this core's part by energy), then the IC side, then the OC side
					long en = ok ? e[i][c] : 0;
					long s = (en == 0) ? 0 : Math.min(en, Math.round(pt * (now.getTimeInMillis() - ts[i][c].getTimeInMillis()) / 3.6 * en / e[i][0]));
					long ri = bi ? (bo ? Math.min(en - s, Math.round(wi)) : en - s) : 0;
					long[] s0 = split(s, p, sd, -1), xi = split(ri, (wi > 0) ? w : p, sd, IC), xo = split(en - s - ri, (wo > 0) ? w : p, sd, OC);
					for (j = 0; j < nr; j++) {
						boolean op = ((sd[j] == IC) ? wi : wo) > 0;
						long x = (sd[j] == IC) ? xi[j] : xo[j];
						put(rec(out[rk[j] >> 8 & 0xFF], rk[j] & 0xFF), sd[j], c, ok ? (op ? x : 0) : -1, ok ? s0[j] + (op ? 0 : x) : -1, st);
						if (!bad[r]) advance(A, L, rk[j], c);
					}
					if (!bad[r] && (cur[i][c] >= 0)) {
						AccMLastDataRecord l = L.getMcRecord(k, ad);
						if (l == null) L.setMcRecord(k, ad, l = new AccMLastDataRecord());
						l.setMeterValue(c, ch, (int) cur[i][c]);
						l.setTimeStamp(c, ch, now);
					}
				}
			}
		}

		// AppB30Mi: running totals (mod 10^18) of what this call apportioned
		AppB30MiData[] bs = new AppB30MiData[5];
		for (int k = 1; (appB != null) && (k <= 4); k++) {
			if (appB[k] == null) continue;
			AppB30MiData b = bs[k] = new AppB30MiData();
			if (!load(b, appB[k])) b.clear();
			for (int a : out[k].getAddress()) {
				AppDataRecord x = out[k].getRecord(a);
				AppBDataRecord y = b.getIcRecord(a);
				if (y == null) b.setIcRecord(a, y = new AppBDataRecord());
				for (int c = 1; c <= 5; c++) {
					y.setIc(c, add(y.getIc(c), x.getIc(c)) % B_WRAP);
					y.setIcStandby(c, add(y.getIcStandby(c), x.getIcStandby(c)) % B_WRAP);
					y.setOc(c, add(y.getOc(c), x.getOc(c)) % B_WRAP);
					y.setOcStandby(c, add(y.getOcStandby(c), x.getOcStandby(c)) % B_WRAP);
				}
			}
			for (int a : outM[k].getAddress()) {
				AppBMDataRecord y = b.getMcRecord(a);
				if ((y == null) && (b.getMcAddress().length >= 15)) continue;
				if (y == null) b.setMcRecord(a, y = new AppBMDataRecord());
				for (int c = 1; c <= 5; c++) {
					for (int ch = 1; ch <= 4; ch++) {
						y.setCount(c, ch, add(y.getCount(c, ch), outM[k].getRecord(a).getCount(c, ch)) % B_WRAP);
					}
				}
			}
			b.setVersion((byte) 0);
			b.setTimeStamp(now);
			b.setApportionNo(no);
			b.setMeterConnection(set[1]);
		}

		for (int k = 0; k <= 4; k++) {
			if (k > 0) write(out[k], app[k - 1], day, date, now, no, App30MiData::new);
			if (accM != null) write(outM[k], appM[k], day, date, now, no, AppM30MiData::new);
		}
		for (int k = 1; k <= 4; k++) {
			if (bs[k] != null) save(bs[k], appB[k] + "_Temp");
		}
		L.setVersion((byte) 0);
		L.setTimeStamp(now);
		L.setApportionNo(no);
		save(L, last);
		for (int k = 1; k <= 4; k++) {
			if ((bs[k] != null) && !new File(appB[k] + "_Temp").renameTo(new File(appB[k]))) throw new IOException("rename " + appB[k]);
		}
	}

	/** Sums the newest file of each time stamp of dir within [lo, hi] into dst and writes it to path. */
	private static void sum(String dir, Supplier<AbstractData> type, long lo, long hi, AbstractData dst, String path,
			Calendar t) throws Exception {
		for (AbstractData d : scan(dir, type, lo, hi, path)) {
			add(dst, d);
			dst.setApportionNo(Math.max(dst.getApportionNo(), d.getApportionNo()));
		}
		if ((path != null) && (dst.getAddress().length > 0)) {
			dst.setTimeStamp(t);
			save(dst, path);
		}
	}

	/** Writes a calculated App/AppM file, with a 30-minute file of the same time in the folder added in. */
	private static void write(AbstractData d, String path, boolean day, int[] date, Calendar now, int no,
			Supplier<AbstractData> type) throws Exception {
		if ((path == null) || (d.getAddress().length == 0)) return;
		long t = key(date[0], date[1], date[2], date[3], date[4]);
		for (AbstractData o : day ? new ArrayList<AbstractData>() : scan(new File(path).getParentFile().getParent(), type, t, t, path)) {
			add(d, o);
		}
		d.setTimeStamp(now);
		d.setApportionNo(no);
		save(d, path);
	}

	/** The newest version 0 file (highest number) of each time stamp in [lo, hi] under dir/A and dir/B, but skip. */
	private static List<AbstractData> scan(String dir, Supplier<AbstractData> type, long lo, long hi, String skip)
			throws Exception {
		TreeMap<Long, File> pick = new TreeMap<Long, File>();
		String name = new File(dir).getName() + "_\\d{6}";
		for (String s : new String[] { "A", "B" }) {
			File[] fs = new File(dir, s).listFiles();
			for (int i = 0; (fs != null) && (i < fs.length); i++) {
				byte[] b = (fs[i].getName().matches(name) && !fs[i].getPath().equals(skip)) ? bytes(fs[i].getPath()) : null;
				long k = ((b == null) || (b.length < 16) || (b[0] != 0)) ? -1 : key(ByteArrayUtil.getShort(b, 1), b[3], b[4], b[5], b[6]);
				File o = pick.get(k);
				if ((k >= lo) && (k <= hi) && ((o == null) || (o.getName().compareTo(fs[i].getName()) < 0))) pick.put(k, fs[i]);
			}
		}
		List<AbstractData> r = new ArrayList<AbstractData>();
		for (File f : pick.values()) {
			AbstractData d = type.get();
			if (load(d, f.getPath())) r.add(d);
		}
		return r;
	}

	/** Adds the records of s into d (App or AppM). */
	private static void add(AbstractData d, AbstractData s) {
		for (int a : s.getAddress()) {
			for (int c = 1; c <= 5; c++) {
				if (d instanceof AppData) {
					AppDataRecord x = ((AppData) s).getRecord(a), y = rec((AppData) d, a);
					put(y, IC, c, x.getIc(c), x.getIcStandby(c), x.getIcStatus(c));
					put(y, OC, c, x.getOc(c), x.getOcStandby(c), x.getOcStatus(c));
				} else {
					for (int ch = 1; ch <= 4; ch++) {
						putM(recM((AppMData) d, a), c, ch, ((AppMData) s).getRecord(a).getCount(c, ch), ((AppMData) s).getRecord(a).getCountStatus(c, ch));
					}
				}
			}
		}
	}

	private static void put(AppDataRecord d, int side, int c, long op, long sb, byte st) {
		if (side == IC) {
			d.setIc(c, add(d.getIc(c), op));
			d.setIcStandby(c, add(d.getIcStandby(c), sb));
			d.setIcStatus(c, worse(d.getIcStatus(c), st));
		} else {
			d.setOc(c, add(d.getOc(c), op));
			d.setOcStandby(c, add(d.getOcStandby(c), sb));
			d.setOcStatus(c, worse(d.getOcStatus(c), st));
		}
	}

	private static void putM(AppMDataRecord d, int c, int ch, long v, byte st) {
		d.setCount(c, ch, add(d.getCount(c, ch), v));
		d.setCountStatus(c, ch, worse(d.getCountStatus(c, ch), st));
	}

	/** Sum of two values where -1 means none. */
	private static long add(long a, long b) {
		return (a < 0) ? b : (b < 0) ? a : a + b;
	}

	/** The status that wins: ERROR(1), MAINTAINED(2), CARRYOVER(3), NORMAL(0), not set(0xFF). */
	private static byte worse(byte a, byte b) {
		int[] rank = { 1, 4, 3, 2 };
		return (((b < 0) || (b > 3)) ? 0 : rank[b]) > (((a < 0) || (a > 3)) ? 0 : rank[a]) ? b : a;
	}

	private static AppDataRecord rec(AppData d, int a) {
		if (d.getRecord(a) == null) d.setRecord(a, new AppDataRecord());
		return d.getRecord(a);
	}

	private static AppMDataRecord recM(AppMData d, int a) {
		if (d.getRecord(a) == null) d.setRecord(a, new AppMDataRecord());
		return d.getRecord(a);
	}

	/**
	 * Changes {save value, thermo, fan for IC, fan for OC} of receiver rs since Last for core c
	 * (0 where either is missing); null when its side has a Last value without a current one.
	 */
	private static long[] delta(AccData[] A, AccLastData L, int rs, int c) {
		AccDataRecord r = A[rs >> 8 & 0xFF].getRecord(rs & 0xFF);
		AccLastDataRecord l = L.getIcRecord(rs >> 8 & 0xFF, rs & 0xFF);
		long[] d = new long[4];
		for (int j = 0; j < 4; j++) {
			long x = (r == null) ? -1 : (j == 0) ? r.getSaveValue(c) : (j == 1) ? r.getThermoTime(c) : r.getFanTime(c);
			long y = (l == null) ? -1 : (j == 0) ? l.getSaveValue(c) : (j == 1) ? l.getThermoTime(c) : (j == 2) ? l.getFanTimeIc(c) : l.getFanTimeOc(c);
			if ((x < 0) && (y >= 0) && ((j == 2) == (rs >> 16 == IC))) return null;
			d[j] = ((x < 0) || (y < 0)) ? 0 : Math.floorMod(x - y, (j == 0) ? 100000000L : 1000000L);
		}
		return d;
	}

	/** Moves the Last values of receiver rs's side to the current ones. */
	private static void advance(AccData[] A, AccLastData L, int rs, int c) {
		int n = rs >> 8 & 0xFF, a = rs & 0xFF;
		AccDataRecord r = A[n].getRecord(a);
		AccLastDataRecord l = L.getIcRecord(n, a);
		if (r == null) return;
		if (l == null) L.setIcRecord(n, a, l = new AccLastDataRecord());
		if (rs >> 16 == IC) {
			l.setFanTimeIc(c, r.getFanTime(c));
		} else {
			l.setSaveValue(c, r.getSaveValue(c));
			l.setThermoTime(c, r.getThermoTime(c));
			l.setFanTimeOc(c, r.getFanTime(c));
		}
	}

	/** Run weight in 1e-9 kWh scale: IC Fan [W] x fan minutes; OC save value, or Cool x thermo or fan minutes. */
	private static double weight(int side, int mode, int[] cf, long[] d) {
		if (side == IC) return (mode == 1) ? cf[1] * d[2] * 1e6 / 60 : 0;
		return (mode == 0) ? d[0] * 1e7 : cf[0] * d[(mode == 1) ? 1 : 3] * 1e6 / 60;
	}

	/** Shares of e by w over the entries of side s (-1 all), equal when w adds up to 0; they add up to e. */
	private static long[] split(long e, double[] w, int[] sd, int s) {
		double t = 0, n = 0, c = 0;
		long[] r = new long[w.length];
		long done = 0;
		for (int j = 0; j < w.length; j++) {
			if ((s < 0) || (sd[j] == s)) {
				t += w[j];
				n++;
			}
		}
		for (int j = 0; j < w.length; j++) {
			if ((s < 0) || (sd[j] == s)) {
				c += (t > 0) ? w[j] : 1;
				long v = Math.round(e * (c / ((t > 0) ? t : n)));
				r[j] = v - done;
				done = v;
			}
		}
		return r;
	}

	private static int find(int[] par, int i) {
		while (par[i] != i) i = par[i];
		return i;
	}

	private static void link(Map<Integer, Map<Integer, Double>> links, int m, int rs, double p) {
		links.computeIfAbsent(m, x -> new LinkedHashMap<Integer, Double>()).merge(rs, p, Double::sum);
	}

	/** Links the IC/AIC members of the blocks of unit u (its own block, or blocks listing it as OS/PU). */
	private static void unit(Map<Integer, Map<Integer, Double>> links, int m, List<int[]> ref, int n, int u, double p) {
		Set<Integer> blocks = new HashSet<Integer>(), ics = new LinkedHashSet<Integer>();
		blocks.add(u);
		for (int[] x : ref) {
			if ((x[0] == n) && (x[2] == u) && (x[3] >= 2)) blocks.add(x[1]);
		}
		for (int[] x : ref) {
			if ((x[0] == n) && (x[3] <= 1) && blocks.contains(x[1])) ics.add(x[2]);
		}
		for (int a : ics) link(links, m, OC << 16 | n << 8 | a, p / ics.size());
	}

	private static boolean aic(List<int[]> ref, int n, int a) {
		for (int[] x : ref) {
			if ((x[0] == n) && (x[2] == a) && (x[3] == 1)) return true;
		}
		return false;
	}

	/** App_IC {Cool, Fan, Standby} of receiver rs (n << 8 | address in its low bits). */
	private static int[] cf(Map<Integer, int[]> coef, int rs) {
		return coef.getOrDefault(rs & 0xFFFF, IC_DEFAULT);
	}

	private static int sb(Map<Integer, int[]> m, int n, int u, int def) {
		return m.containsKey(n << 8 | u) ? m.get(n << 8 | u)[0] : def;
	}

	/** Meter key k << 16 | address << 8 | count of a connection slot {Ae, address, count}, or -1 when unused. */
	private static int meter(byte[] b, int slot) {
		int o = 1 + slot * 3;
		if ((b == null) || (b[0] != 0) || (o + 3 > b.length) || (b[o] == -1) || (b[o + 1] == -1) || (b[o + 2] == -1)) return -1;
		return (b[o] & 0xFF) << 16 | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF);
	}

	/** Settings file of version 0 with records {address, int...} of len bytes, put by n << 8 | address. */
	private static void recs(Map<Integer, int[]> m, int n, String path, int len) throws IOException {
		byte[] b = bytes(path);
		for (int i = 1; (b != null) && (b[0] == 0) && (i + len <= b.length); i += len) {
			int[] v = new int[len / 4];
			for (int j = 0; j < v.length; j++) v[j] = ByteArrayUtil.getInt(b, i + 1 + 4 * j);
			m.put(n << 8 | (b[i] & 0xFF), v);
		}
	}

	private static long key(int y, int mo, int d, int h, int mi) {
		return (((y * 100L + mo) * 100 + d) * 100 + h) * 100 + mi;
	}

	/** Lenient calendar, so hour 24 is 0:00 of the next day. */
	private static Calendar time(int y, int mo, int d, int h, int mi) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, mo - 1, d, h, mi);
		return c;
	}

	private static byte[] bytes(String path) throws IOException {
		File f = new File(path);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** Reads a data file with the class's own (protected) section readers; false when missing or bad. */
	static boolean load(AbstractData d, String path) throws Exception {
		byte[] b = (path == null) ? null : bytes(path);
		if (b == null) return false;
		ByteArrayInputStream in = new ByteArrayInputStream(b);
		d.clear();
		return call(d, "readHeader", in) && call(d, "readAddress", in) && call(d, "readBody", in);
	}

	/** Writes a data file with the class's own section writers, through a temporary file. */
	static void save(AbstractData d, String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		call(d, "writeHeader", out);
		call(d, "writeAddress", out);
		call(d, "writeBody", out);
		File f = new File(path), t = new File(path + ".tmp");
		f.getParentFile().mkdirs();
		FileOutputStream o = new FileOutputStream(t);
		try {
			o.write(out.toByteArray());
		} finally {
			o.close();
		}
		if (!t.renameTo(f)) throw new IOException("rename " + path);
	}

	private static boolean call(AbstractData d, String name, Object stream) throws Exception {
		Method m = AbstractData.class.getDeclaredMethod(name, stream.getClass());
		m.setAccessible(true);
		return (Boolean) m.invoke(d, stream);
	}
}
