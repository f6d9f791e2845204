/*
 * Stores and transports records of card transactions. Each instance maps to one row of the
 * UnlockRecordItem table, keyed by businessSN, and can be written to an Android Parcel and rebuilt
 * from one. Both static helpers get the DAO through DataBaseHelper, using the application context
 * from App. insertOrUpdateSingleData first checks for an existing row with the same key and then
 * writes one record; getUnlockRecord reads every row, newest-handled first. writeToParcel and the
 * Parcel constructor must keep the same field order, and CREATOR is how Android calls that
 * constructor when unparcelling.
 */
package com.brivono.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.symetor.szeasybankone.App;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "UnlockRecordItem")
public class UnlockRecordItem implements Parcelable {
	/**
	 * Primary key: ORMLite's update and the existence check in insertOrUpdateSingleData both find
	 * rows by this value.
	 */
	@DatabaseField(id = true)
	private String businessSN;// 交易流水号
	@DatabaseField
	private int type;// 交易类型
	@DatabaseField
	private String cardNumber;// 卡号
	@DatabaseField
	private String cardBank;// 卡所属的银行
	@DatabaseField
	private String mobile;// 手机号
	@DatabaseField
	private long businessTime;// 交易流水时间
	@DatabaseField
	private long lastHanderTime;// 最后处理时间
	@DatabaseField
	private int businessStatus;// 交易状态
	@DatabaseField
	private String statusDesc;// 交易状态字符串描述
	@DatabaseField
	private int carrierNo;// 运营商代码
	
	@DatabaseField
	private String failReasonCode;// 失败原因代码
	@DatabaseField
	private String failReasonDesc;// 失败原因描述
	@DatabaseField
	private String statusTipMessage;// 失败提示原因

	public String getBusinessSN() {
		return businessSN;
	}

	public void setBusinessSN(String businessSN) {
		this.businessSN = businessSN;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getCardBank() {
		return cardBank;
	}

	public void setCardBank(String cardBank) {
		this.cardBank = cardBank;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public long getBusinessTime() {
		return businessTime;
	}

	public void setBusinessTime(long businessTime) {
		this.businessTime = businessTime;
	}

	public long getLastHanderTime() {
		return lastHanderTime;
	}

	public void setLastHanderTime(long lastHanderTime) {
		this.lastHanderTime = lastHanderTime;
	}

	public int getBusinessStatus() {
		return businessStatus;
	}

	public void setBusinessStatus(int businessStatus) {
		this.businessStatus = businessStatus;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}
	
	public int getCarrierNo() {
		return carrierNo;
	}

	public void setCarrierNo(int carrierNo) {
		this.carrierNo = carrierNo;
	}
	
	public String getFailReasonCode() {
		return failReasonCode;
	}
	
	public void setFailReasonCode(String failReasonCode) {
		this.failReasonCode = failReasonCode;
	}
	
	public String getFailReasonDesc() {
		return failReasonDesc;
	}
	
	public void setFailReasonDesc(String failReasonDesc) {
		this.failReasonDesc = failReasonDesc;
	}
	
	public String getStatusTipMessage() {
		return statusTipMessage;
	}

	public void setStatusTipMessage(String statusTipMessage) {
		this.statusTipMessage = statusTipMessage;
	}

	/**
	 * Upserts one record: a query on businessSN picks dao.update for an existing row or dao.create
	 * for a new one. A SQLException is printed and not rethrown, so callers get no signal that the
	 * write failed.
	 */
	public static void insertOrUpdateSingleData(UnlockRecordItem field) {
		DataBaseHelper helper = DataBaseHelper.getHelper(App.getContext());
		
		Dao<UnlockRecordItem, String> dao;
		try {
			dao = helper.getDao(UnlockRecordItem.class);
			String businessSN = field.getBusinessSN();
			QueryBuilder<UnlockRecordItem, String> queryBuilder = dao.queryBuilder();
			Where<UnlockRecordItem, String> where = queryBuilder.where();
			where.eq("businessSN", businessSN);
			List<UnlockRecordItem> dataField = queryBuilder.query();
			// Any non-empty result counts as an existing row; because businessSN is the id column,
			// at most one row can match.
			if (dataField != null && !dataField.isEmpty()) {
				dao.update(field);
			} else {
				dao.create(field);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获得全部的数据，按最后处理时间倒序
	 * 
	 * @return 无数据时返回null
	 */
	public static List<UnlockRecordItem> getUnlockRecord() {
		List<UnlockRecordItem> dataField = null;

		DataBaseHelper helper = DataBaseHelper.getHelper(App.getContext());
		
		Dao<UnlockRecordItem, String> dao;
		try {
			dao = helper.getDao(UnlockRecordItem.class);
			QueryBuilder<UnlockRecordItem, String> queryBuilder = dao.queryBuilder();

			// Passing false gives descending order, so the row with the largest lastHanderTime
			// comes first: stored times 200, 500 and 300 come back as 500, 300, 200.
			queryBuilder.orderBy("lastHanderTime", false);
			dataField = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// An empty table and a query that threw both end up returning null, so callers must check
		// for null rather than test the list for emptiness.
		if (dataField != null && dataField.size() > 0) {
			return dataField;
		}
		return null;
	}
	
	/**
	 * ORMLite needs this no-argument constructor to build instances from query rows.
	 */
	public UnlockRecordItem() {
	}

	/**
	 * Sets nine of the columns; cardBank comes before cardNumber in the parameter list. carrierNo
	 * stays 0 and the three failure fields stay null until their setters are called.
	 */
	public UnlockRecordItem(String businessSN, int type, String cardBank, String cardNumber, String mobile, long businessTime, long lastHanderTime, int businessStatus, String statusDesc) {
		this.businessSN = businessSN;
		this.type = type;
		this.cardBank = cardBank;
		this.cardNumber = cardNumber;
		this.mobile = mobile;
		this.businessTime = businessTime;
		this.lastHanderTime = lastHanderTime;
		this.businessStatus = businessStatus;
		this.statusDesc = statusDesc;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order acts as a wire format: the Parcel constructor reads the same thirteen
		// values in exactly this sequence. Adding, removing or reordering a write without the
		// matching read shifts every later field.
		dest.writeInt(getType());
		dest.writeString(getBusinessSN());
		dest.writeLong(getBusinessTime());
		dest.writeLong(getLastHanderTime());
		dest.writeInt(getBusinessStatus());
		dest.writeString(getMobile());
		dest.writeInt(getCarrierNo());
		dest.writeString(getCardNumber());
		dest.writeString(getCardBank());
		dest.writeString(getStatusDesc());
		dest.writeString(getFailReasonCode());
		dest.writeString(getFailReasonDesc());
		dest.writeString(getStatusTipMessage());
	}
	
	/**
	 * Rebuilds a record from a Parcel produced by writeToParcel; the reads must follow that
	 * method's order and types one for one.
	 */
	public UnlockRecordItem(Parcel source) {
		setType(source.readInt());
		setBusinessSN(source.readString());
		setBusinessTime(source.readLong());
		setLastHanderTime(source.readLong());
		setBusinessStatus(source.readInt());
		setMobile(source.readString());
		setCarrierNo(source.readInt());
		setCardNumber(source.readString());
		setCardBank(source.readString());
		setStatusDesc(source.readString());
		setFailReasonCode(source.readString());
		setFailReasonDesc(source.readString());
		setStatusTipMessage(source.readString());
	}
	
	/**
	 * Android calls createFromParcel when unparcelling this type, and newArray when it needs a
	 * typed array of it.
	 */
	public static final Parcelable.Creator<UnlockRecordItem> CREATOR = new Creator<UnlockRecordItem>() {
		
		@Override
		public UnlockRecordItem[] newArray(int size) {
			return new UnlockRecordItem[size];
		}
		
		@Override
		public UnlockRecordItem createFromParcel(Parcel source) {
			return new UnlockRecordItem(source);
		}
	};
}
