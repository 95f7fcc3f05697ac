/*
 * Represents one reference-system entry (OC address, address and model code) and converts it
 * between three forms: an XML attribute record, a two-byte storage form and a stored group read
 * from a stream. Model codes and names match by position in MODEL_ALL_I and MODEL_ALL_S. The model
 * decides which ApportionUtil parser validates each address when a record is built from
 * attributes.
 */
package belvinor.apportion.database.setting;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;

import belvinor.apportion.database.ApportionUtil;
import belvinor.apportion.database.Attr;
import belvinor.apportion.database.AttrRecord;
import belvinor.apportion.database.AttrTable;
import belvinor.apportion.database.OpenDuetError;

public class ApportionRefSystemRecord {
	public  static final String			APPORTION_REF_SYSTEM_RECORD	= "ApportionRefSystemRecord";
	private static final String			OC_ADDRESS					= "OcAddress";
	private static final String			ADDRESS						= "Address";
	private static final String			MODEL						= "Model";

	public  static final int			MODEL_IC					= 0;
	public  static final int			MODEL_AIC					= 1;
	public  static final int			MODEL_OS					= 2;
	public  static final int			MODEL_PU					= 3;
	/**
	 * The code and name arrays are parallel: ApportionUtil.getString and getInteger receive both,
	 * so entries must stay in the same order, with index 1 pairing MODEL_AIC with "AIC".
	 */
	public  static final int[]		MODEL_ALL_I					= new int[]{
		MODEL_IC,
		MODEL_AIC,
		MODEL_OS,
		MODEL_PU };

	public  static final String		MODEL_IC_S					= "IC";
	public  static final String		MODEL_AIC_S					= "AIC";
	public  static final String		MODEL_OS_S					= "OS";
	public  static final String		MODEL_PU_S					= "PU";
	public  static final String[]	MODEL_ALL_S					= new String[]{
		MODEL_IC_S,
		MODEL_AIC_S,
		MODEL_OS_S,
		MODEL_PU_S };

	private int							OcAddress;
	private int							Address;
	private int							Model;

	public ApportionRefSystemRecord(int ocAddr, int addr, int type) {
		OcAddress						= ocAddr;
		Address							= addr;
		Model							= type;
	}

	/**
	 * Reads one group: an OC address byte, a count byte, then count pairs of address and model
	 * bytes, all sharing that OC address. read() returns -1 at the end of the stream instead of
	 * throwing, so truncated data gives -1 fields; a -1 count makes the array creation throw,
	 * which is caught and returned as null.
	 */
	public static ApportionRefSystemRecord[] getApportionRefSystemRecord(ByteArrayInputStream inStream) {
		try {
			int ocAddr											= inStream.read();
			int recordCount										= inStream.read();

			ApportionRefSystemRecord[] objs							= new ApportionRefSystemRecord[recordCount];
			for(int i = 0; i < objs.length; i++) {
				int addr										= inStream.read();
				int type										= inStream.read();
				objs[i]											= new ApportionRefSystemRecord(ocAddr, addr, type);
			}

			return objs;
		}
		catch(RuntimeException e) {
			return null;
		}
	}

	public AttrRecord getAttrRecord() {
		AttrRecord attrs							= new AttrRecord();

		attrs.addElement(new Attr(OC_ADDRESS, Integer.toString(OcAddress)));
		attrs.addElement(new Attr(ADDRESS, Integer.toString(Address)));
		// The model code is turned into its name through the parallel model arrays, the reverse of
		// the lookup in changeApportionRefSystemRecord.
		attrs.addElement(new Attr(MODEL, ApportionUtil.getString(MODEL_ALL_I, MODEL_ALL_S, Model)));

		attrs.trimToSize();
		return attrs;
	}

	/**
	 * The OC address is left out because the list writer stores it once per group ahead of the
	 * records; both values keep only their low 8 bits.
	 */
	public byte[] getStorageStyle() {
		int									wIndex	= 0;
		byte[]								wBytes	= new byte[2];

		wBytes[wIndex++]						= (byte)(Address);
		wBytes[wIndex++]						= (byte)(Model);

		return wBytes;
	}

	/**
	 * Returns null after appending a message to attrTable.msgStr when a required attribute is
	 * missing (0102, checked in the order OcAddress, Address, Model) or fails to parse (0201).
	 * Unknown attributes only add a 0101 message.
	 */
	public static ApportionRefSystemRecord changeApportionRefSystemRecord(AttrTable attrTable, AttrRecord attrs) {
		String oc																= null;
		String addr																= null;
		String model															= null;

		for(Enumeration elems = attrs.elements(); elems.hasMoreElements();) {
			Attr attr															= (Attr)elems.nextElement();

			String attrName														= attr.getAttrName();
			String attrVal														= attr.getAttrVal();

			if(OC_ADDRESS.equals(attrName)) oc									= attrVal;
			else if(ADDRESS.equals(attrName)) addr								= attrVal;
			else if(MODEL.equals(attrName)) model								= attrVal;
			else {
				String errMsg													= OpenDuetError.getErrXmlMsg(attrName, "0101");
				attrTable.msgStr												= attrTable.msgStr.concat(errMsg + "\r\n");
			}
		}

		if(oc == null) {
			String errMsg														= OpenDuetError.getErrXmlMsg(OC_ADDRESS, "0102");
			attrTable.msgStr													= attrTable.msgStr.concat(errMsg + "\r\n");
			return null;
		}

		if(addr == null) {
			String errMsg														= OpenDuetError.getErrXmlMsg(ADDRESS, "0102");
			attrTable.msgStr													= attrTable.msgStr.concat(errMsg + "\r\n");
			return null;
		}

		if(model == null) {
			String errMsg														= OpenDuetError.getErrXmlMsg(MODEL, "0102");
			attrTable.msgStr													= attrTable.msgStr.concat(errMsg + "\r\n");
			return null;
		}

		Integer wModel															= ApportionUtil.getInteger(MODEL_ALL_I, MODEL_ALL_S, model);
		if(wModel == null) {
			String errMsg														= OpenDuetError.getErrXmlMsg(MODEL + "[" + model + "]", "0201");
			attrTable.msgStr													= attrTable.msgStr.concat(errMsg + "\r\n");
			return null;
		}

		// For model AIC the OC address is parsed as an AIC address; every other model parses it as
		// an OC address.
		Integer wOcAddress														= null;
		if(wModel.intValue() == MODEL_AIC) wOcAddress							= ApportionUtil.parseAicAddress(oc);
		else wOcAddress															= ApportionUtil.parseOcAddress(oc);
		if(wOcAddress == null) {
			String errMsg														= OpenDuetError.getErrXmlMsg(OC_ADDRESS + "[" + oc + "]", "0201");
			attrTable.msgStr													= attrTable.msgStr.concat(errMsg + "\r\n");
			return null;
		}

		// The model picks the address parser: OS uses the OC address parser, PU the PU address
		// parser, and IC and AIC the IC address parser.
		Integer wAddress														= null;
		if(wModel.intValue() == MODEL_OS) wAddress								= ApportionUtil.parseOcAddress(addr);
		else if(wModel.intValue() == MODEL_PU) wAddress							= ApportionUtil.parsePuAddress(addr);
		else wAddress															= ApportionUtil.parseIcAddress(addr);

		if(wAddress == null) {
			String errMsg														= OpenDuetError.getErrXmlMsg(ADDRESS + "[" + addr + "]", "0201");
			attrTable.msgStr													= attrTable.msgStr.concat(errMsg + "\r\n");
			return null;
		}

		return new ApportionRefSystemRecord(wOcAddress.intValue(), wAddress.intValue(), wModel.intValue());
	}

	public int getOcAddress() { return OcAddress; }
	public int getAddress() { return Address; }
	public int getModel() { return Model; }
}
