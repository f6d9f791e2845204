package com.brivono.db;

import com.symetor.szeasybankone.App;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * A user who logged in on this device, keyed by the server's uuid. The user with the latest
 * lastLoginTime is the current one.
 */
@DatabaseTable(tableName = "User")
public class User {
	@DatabaseField(id = true)
	private String uuid;// 用户唯一标识
	@DatabaseField
	private String IDNumber;// 身份证号
	@DatabaseField
	private String name;// 姓名
	@DatabaseField
	private String mobile;// 手机号
	@DatabaseField
	private String SHA265Pwd;// 密码的SHA-256
	@DatabaseField
	private long lastLoginTime;// 最后登录时间（毫秒）

	public User() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getIDNumber() {
		return IDNumber;
	}

	public void setIDNumber(String IDNumber) {
		this.IDNumber = IDNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setSHA265Pwd(String SHA265Pwd) {
		this.SHA265Pwd = SHA265Pwd;
	}

	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	/**
	 * Stores the user under its uuid, replacing a stored one with the same uuid. A user without
	 * uuid is not stored.
	 */
	public static void insertOrUpdateSingleData(User user) {
		if (user == null || user.getUuid() == null) {
			return;
		}
		DataBaseHelper helper = DataBaseHelper.getHelper(App.getContext());
		try {
			Dao<User, String> dao = helper.getDao(User.class);
			dao.createOrUpdate(user);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 最后登录的用户
	 *
	 * @return 无数据时返回null
	 */
	public static User getUserLastLogin() {
		DataBaseHelper helper = DataBaseHelper.getHelper(App.getContext());
		try {
			Dao<User, String> dao = helper.getDao(User.class);
			return dao.queryBuilder().orderBy("lastLoginTime", false).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
