/*
 * Works out the app's license. It first reads an encrypted zip in app storage, then falls back to
 * a donation kept in shared preferences, then to a free license. getLicenseInfo opens the archive
 * with a password taken from a string resource and reads the license.dat entry as UTF-8 text.
 * parseLicenseData turns that text into a LicenseInfo holding user, account type, duration in days
 * and feature mask. Read and parse errors are swallowed, and they only send control to the
 * fallback path.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.text.TextUtils;

import com.Evsalix.LiveBible.util.IOUtilities;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

public final class UserLicenseInfo
{
	public static final String FREE_LICENSE = "freeware-license";
	public static final String TRYOUT_LICENSE = "tryout-license";
	public static final String EXPIRED_LICENSE = "expired-license";
	public static final String MARKET_LICENSE = "market-license";
	public static final String INVALID_LICENSE = "invalid-license";
	/**
	 * A duration at or below this many days marks the account as a tryout.
	 */
	private static final int TRYOUT_PERIOD = 30; //In days
	private static final String ZIP_LICENSE = "license.dat";
	
	private UserLicenseInfo() { }
	
	public static LicenseInfo getLicenseInfo(Context context)
	{
		LicenseInfo license = null;
		// The file name is appended straight onto the storage string, with no separator added
		// here.
		String licenseName = BookUtils.getAppStorage(context) + "License.dat";
		boolean isValid = false;
		ZipInputStream inStream = null;
		try
		{
			if (IOUtilities.fileExists(licenseName))
			{
				ZipFile mZipLicense = new ZipFile(licenseName);
				// An unencrypted archive is ignored, so inStream stays null and the fallback runs.
				if (mZipLicense.isEncrypted())
				{
					mZipLicense.setPassword(context.getString(R.string.kword));
					FileHeader mLicenseBinary = mZipLicense.getFileHeader(UserLicenseInfo.ZIP_LICENSE);
					if (mLicenseBinary != null)
						inStream = mZipLicense.getInputStream(mLicenseBinary);
				}
			}
			
			if (inStream != null)
			{
				byte[] buffer = new byte[512];
				ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
				int read;
				while ((read = inStream.read(buffer)) != -1)
					out.write(buffer, 0, read);
				
				// Removes any byte-order mark first, so the leading date on the first line can
				// parse.
				license = parseLicenseData(out.toString("UTF-8").replace("\ufeff", ""));
				if (license == null || !license.isValid())
					isValid = false;
				else
					isValid = true;
			}
		}
		catch (Exception e) { }
		finally
		{
			IOUtilities.closeStream(inStream);
		}
		
		// Without a valid license file, fall back to a donation purchase or the free license
		if (!isValid)
		{
			String donation = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE).getString("donate", "");
			if (!TextUtils.isEmpty(donation) && donation.startsWith("app.donation."))
				license = new LicenseInfo(MARKET_LICENSE, donation, 0, 15);
			// A license that parsed but is invalid is kept unless a donation replaces it. The free
			// default is only used when nothing was parsed.
			if (license == null)
				license = new LicenseInfo();
		}
		return license;
	}
	
	/**
	 * Returns true only when the file opens as an encrypted zip. A missing or unreadable file
	 * returns false.
	 */
	public static boolean hasLicenseFile(String fileName)
	{
		try
		{
			ZipFile zipFile = new ZipFile(fileName);
			return zipFile.isEncrypted();
		}
		catch (Exception ex) { }
		return false;
	}
	
	/**
	 * Expects a first line of "start;user" split at the last semicolon, or the start alone with
	 * the user on the next line. A days line and a feature line follow it. Empty input, or a
	 * missing user line, returns null.
	 */
	private static LicenseInfo parseLicenseData(String licenseData)
	{
		LicenseInfo licenseInfo = null;
		if (!TextUtils.isEmpty(licenseData))
		{
			try
			{
				int numberDays = 0, activeFeatures = 0;
				String userName = "", start = "", accountType = "";
				Date startDate = null;
				
				String active = "";
				Scanner scanner = new Scanner(licenseData);
				if (scanner.hasNext())
				{
					String line = scanner.nextLine();
					int pos = line.lastIndexOf(';');
					// A semicolon at position 0 counts as no separator, so the user is read from
					// the next line.
					if(pos > 0)
					{
						start = line.substring(0, pos);
						userName = line.substring(pos + 1);
					}
					else
					{
						start = line.trim();
						userName = scanner.nextLine();
					}
					//Parse the start date
					try
					{
						startDate = BibleStatic.getItemDate(start);
						// With no further lines the duration stays 0, which makes the account a
						// tryout.
						if(scanner.hasNext())
						{
							numberDays = Integer.parseInt(scanner.nextLine());
							active = scanner.nextLine();
							activeFeatures = Integer.parseInt(active);
						}
						
						// For example, 365 days stores the start text itself as the account type,
						// while 30 days gives TRYOUT_LICENSE.
						accountType = (numberDays > TRYOUT_PERIOD) ? start : TRYOUT_LICENSE;
					}
					catch(Exception e)
					{
						activeFeatures = 0;
						startDate = null;
						accountType = EXPIRED_LICENSE;
					}
					
					// For example, a license that started 40 days ago with 30 days has passed its
					// end, so it becomes expired with no features.
					if (startDate != null)
					{
						Calendar cal = Calendar.getInstance();
						cal.setTime(startDate);
						cal.add(Calendar.DAY_OF_YEAR, numberDays);
						if (System.currentTimeMillis() > cal.getTimeInMillis() )
						{
							accountType = EXPIRED_LICENSE;
							activeFeatures = 0;
						}
					}
				}
				licenseInfo = new LicenseInfo(userName, accountType, numberDays, activeFeatures);
			}
			catch(Exception e) { }
		}
		return licenseInfo;
	}
	
	/**
	 * Plain holder whose fields are package-private. licenseData holds the account type string
	 * that the predicates below compare against.
	 */
	public static class LicenseInfo
	{
		String userName;
		int numberDays;
		String licenseData;
		int featureMask;
		
		public LicenseInfo()
		{
			this.userName = "";
			this.numberDays = 0;
			this.licenseData = FREE_LICENSE;
			this.featureMask = 0;
		}
		
		public LicenseInfo(String userName, String accountType, int numDays, int activeFeatures)
		{
			this.userName = userName;
			this.licenseData = accountType;
			this.numberDays = numDays;
			this.featureMask = activeFeatures;
		}
		
		public int getDuration() { return this.numberDays; }
		
		public int getFeatureMask() { return this.featureMask; }
				
		public String getLicenseData() { return this.licenseData; }
		
		public String getUser() { return this.userName; }
		
		public boolean hasExpired() { return TextUtils.equals(this.licenseData, UserLicenseInfo.EXPIRED_LICENSE); }
		
		public boolean isFree() { return TextUtils.equals(this.licenseData, UserLicenseInfo.FREE_LICENSE); }
		
		public boolean isMarket() 
		{ 
			return TextUtils.equals(this.licenseData, UserLicenseInfo.MARKET_LICENSE) || 
					TextUtils.equals(this.userName, UserLicenseInfo.MARKET_LICENSE); 
		}
		
		/**
		 * Only the exact INVALID_LICENSE type counts as invalid, and parseLicenseData never
		 * assigns that type itself.
		 */
		public boolean isValid() { return !TextUtils.equals(this.licenseData, UserLicenseInfo.INVALID_LICENSE); }
	}
}
