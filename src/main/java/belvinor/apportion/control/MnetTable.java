package belvinor.apportion.control;

/** The Mnet Spec Table Class */
public final class MnetTable {

	/** internal M-NET	*/	public static final int MNET_INTERNAL		= 0 ;
	/** lowest EC Number	*/	public static final int MNET_EC_MIN			= 1 ;
	/** highest EC Number	*/	public static final int MNET_EC_MAX			= 3 ;
	/** EC1	*/	public static final int MNET_EC_1 			= 1 ;
	/** EC2	*/	public static final int MNET_EC_2 			= 2 ;
	/** EC3	*/	public static final int MNET_EC_3 			= 3 ;
	/** group min	*/	public static final int GROUP_MIN			= 1 ;
	/** group max	*/	public static final int GROUP_MAX			= 50 ;
	/** group min	*/	public static final int GROUP0_MIN			= 0 ;
	/** group max	*/	public static final int GROUP0_MAX			= 50 ;
	/** INTERLOCK address min	*/	public static final int INTERLOCK_ADDRESS_MIN	= 1 ;
	/** INTERLOCK address max	*/	public static final int INTERLOCK_ADDRESS_MAX	= 50 ;
	/** MNET addr min	*/	public static final int MNET_ADRS_MIN		= 0 ;
	/** MNET addr max	*/	public static final int MNET_ADRS_MAX		= 250 ;
	/** IC addr min		*/	public static final int IC_ADRS_MIN		= 1 ;
	/** IC addr max		*/	public static final int IC_ADRS_MAX		= 50 ;
	/** OC addr min		*/	public static final int OC_ADRS_MIN		= 51 ;
	/** OC addr max		*/	public static final int OC_ADRS_MAX		= 100 ;
	/** RC addr min		*/	public static final int RC_ADRS_MIN		= 101 ;
	/** RC addr max		*/	public static final int RC_ADRS_MAX		= 200 ;
	/** SC addr min		*/	public static final int SC_ADRS_MIN		= 201 ;
	/** SC addr max		*/	public static final int SC_ADRS_MAX		= 250 ;
	/** XMC addr min	*/	public static final int XMC_ADRS_MIN	= 1 ;
	/** XMC addr max	*/	public static final int XMC_ADRS_MAX	= 50 ;
	/** GR_IC_num	*/	public static final int GR_IC_AMT_MAX			= 16 ;
	/** GR_SC_num	*/	public static final int GR_SC_AMT_MAX			= 4 ;
	/** GR_UC_num	*/	public static final int GR_UC_AMT_MAX			= 16 ;
	/** LG_IC_num	*/	public static final int LG_IC_AMT_MAX			= 16 ;
	/** IFL_num		*/	public static final int IFL_AMT_MAX			= 50 ;
	/** FU_num		*/	public static final int FU_AMT_MAX			= 50 ;
	/** RS_num		*/	public static final int RS_AMT_MAX			= 151 ;
	/** SC_num		*/	public static final int SC_AMT_MAX			= 51 ;
	/** OB_num		*/	public static final int OB_AMT_MAX			= 50 ;
	/** ALL_UNIT_num	*/	public static final int ALL_UNIT_AMT_MAX	= 251 ;
	/** CG_IC_num	*/	public static final int CG_IC_AMT_MAX		= 50 ;
	/** CG_OCS_num	*/	public static final int CG_OCS_AMT_MAX		= 5 ;
	/** control group num min	*/	public static final int CTRL_GRP_MIN		= 1 ;
	/** control group num max	*/	public static final int CTRL_GRP_MAX		= 50 ;
	/** group hensei num		*/	public static final int GR_HENSEI_ITEM		= 2 ;
	/** group info byte size	*/	public static final int GROUP_INFO_BYTE		= 42 ;
	/** error info byte size	*/	public static final int ERROR_INFO_BYTE		= 15 ;
	/** unit info byte size		*/	public static final int UNIT_INFO_BYTE		= 201 ;
	
	/** 異常前履歴の最大桁数設定 */
	public static final int IJOMAE_SIZE_MAXLEN	= 80 ;
	
	/** message box table	*/
	public static final byte EN_MB_GRP_MNG 	= (byte)0x00 ;
	/** message box table	*/
	public static final byte EN_MB_GRP_SERV 	= (byte)0x01 ;
	/** message box table	*/
	public static final byte EN_MB_UNIT_MNG 	= (byte)0x02 ;
	/** message box table	*/
	public static final byte EN_MB_TAG 		= (byte)0x03 ;
	/** message box table	*/
	public static final byte EN_MB_MNET 		= (byte)0x04 ;
	/** message box table	*/
	public static final byte EN_MB_TXIF 		= (byte)0x05 ;
	/** message box table	*/
	public static final byte EN_MB_TXIF_P 	= (byte)0x06 ;
	/** message box table	*/
	public static final byte EN_MB_RXIF 		= (byte)0x07 ;
	/** message box table	*/
	public static final byte EN_MB_R_GRP_MNG 	= (byte)0x08 ;
	/** message box table	*/
	public static final byte EN_MB_R_GRP_SERV 	= (byte)0x09 ;
	/** message box table	*/
	public static final byte EN_MB_R_UNIT_MNG 	= (byte)0x0a ;
	/** message box table	*/
	public static final byte EN_MB_R_TAG 		= (byte)0x0b ;
	/** message box table	*/
	public static final byte EN_MB_R_TXIF 	= (byte)0x0c ;
	/** message box table	*/
	public static final byte EN_MB_R_RXIF 	= (byte)0x0d ;
	/** message box table	*/
	public static final byte EN_MB_NON 		= (byte)0x0e ;
	/** message box table	*/
	public static final byte EN_MB_REI_DS 	= (byte)0x0f ;
	
	
	/** hd1 b0 グミー変更通知 */
	public static final byte HD1_GRPMG_CHG			= (byte)0x00 ;
	/** hd1 b1 自己ー操作通知 */
	public static final byte HD1_SELF_OPE			= (byte)0x01 ;
	/** hd1 b6 ユニットシステム情?変更通知 */
	public static final byte HD1_UNIT_SYS			= (byte)0x06 ;
	/** hd1 b22 状態変化受信通知 */
	public static final byte HD1_SITUGAI_RX			= (byte)0x16 ;

	/** hd2 b0 グミーチェ?ク通知 */
	public static final byte HD2_GMCHG_TRIG			= (byte)0x00 ;
	/** hd2 b1 グミー?情?変更通知 */
	public static final byte HD2_GMCHG_DATA			= (byte)0x01 ;
	/** hd2 b2 グミー名称??情?変更通知 */
	public static final byte HD2_GMCHG_NAME			= (byte)0x02 ;
	/** hd2 b3 FUーチェ?ク通知 */
	public static final byte HD2_GMCHG_FU_TRIG		= (byte)0x03 ;
	/** hd2 b4 FU?情?変更通知 */
	public static final byte HD2_GMCHG_FU_DATA		= (byte)0x04 ;
	/** hd2 b5 OCーチェ?ク通知 */
	public static final byte HD2_GMCHG_OC_TRIG		= (byte)0x05 ;
	/** hd2 b6 OC?情?変更通知 */
	public static final byte HD2_GMCHG_OC_DATA		= (byte)0x06 ;
	/** hd2 b7 MC?情?変更通知 */
	public static final byte HD2_GMCHG_MC_DATA		= (byte)0x07 ;
	/** hd2 b8 MCーチェ?ク通知 */
	public static final byte HD2_GMCHG_MC_TRIG		= (byte)0x08 ;
	/** hd2 b9 ADーチェ?ク通知 */
	public static final byte HD2_GMCHG_AD_TRIG		= (byte)0x09 ;
	/** hd2 b10 AD?情?変更通知 */
	public static final byte HD2_GMCHG_AD_DATA		= (byte)0x0a ;
	/** hd2 b11 共用アクセ?ナンバー群情?変更通知 */
	public static final byte HD2_GMCHG_KA_ADRS		= (byte)0x0b ;
	/** hd2 b12 XMCーチェ?ク通知 */
	public static final byte HD2_GMCHG_XMC_TRIG		= (byte)0x0c ;

	/** hd2 b0 状態変化受信通知 */
	public static final byte HD2_SITUGAI_RX			= (byte)0x00 ;
	/** hd2 b6 スロープー系統変更 */
	public static final byte HD2_SLOPE_SYSTEM_CHG	= (byte)0x06 ;
	/** hd2 b12 スロープー質? */
	public static final byte HD2_SLOPE_RESET		= (byte)0x0c ;

	/** hd2 b0 ユニットシステム情?作? */
	public static final byte HD2_UNSYS_CREATE		= (byte)0x00 ;
	
	/** 制御グミータイプ設定 */
	/** ( ??( タイムチャート )/	 */
	public static final byte GRP_TRIG_START			= (byte)0x00 ;
	/** 停?( タイムチャート )/	 */
	public static final byte GRP_TRIG_END			= (byte)0x01 ;
	
	/** グミーデータセット着信通知 */
	public static final byte GRP_SW_SET				= (byte)0x00 ;
	/** グミーデータ?着信通知 */
	public static final byte GRP_SW_DEL				= (byte)0x01 ;
	/** グミーデータ?着信通知 */
	public static final byte GRP_SW_ALLDEL			= (byte)0x02 ;

	/**	タイムチャートの種別( 単独 )				*/		public static final byte TANDOKU		= (byte)0x00 ;
	/**	タイムチャートの種別( 連動 )				*/		public static final byte RENDOU			= (byte)0x01 ;
	/**	タイムチャートの種別なし					*/		public static final byte STYPE_NON		= (byte)0x02 ;

	/** Constructor */
	private MnetTable(){}
}
