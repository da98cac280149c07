/*
 * Holds one song's metadata and optional lyrics, and can be passed between Android components as a
 * Parcelable. Text setters turn null into an empty string, and the lyrics-type setters turn null
 * into UNDEFINED. Dates are copied into Calendar objects that this song owns. writeToParcel and
 * the SpSong(Parcel) constructor share a fixed field order, with dates stored as formatted strings
 * and lyrics stored as a type tag followed by the object. getPreSingData joins the lyrics with the
 * stored PreSing JSON and returns that bundle encrypted with a password built from the caller's
 * context.
 */
package jp.welmerex.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SpSong implements Parcelable {
	/**
	 * Android rebuilds instances through this creator. createFromParcel hands the parcel to the
	 * SpSong(Parcel) constructor, which must read fields in the same order that writeToParcel
	 * writes them.
	 */
	public static final Parcelable.Creator<SpSong> CREATOR = new Creator<SpSong>() {

		public SpSong createFromParcel(Parcel source) {
			return new SpSong(source);
		}

		public SpSong[] newArray(int size) {
			return new SpSong[size];
		}
		
	};

	private int mOrder;						// 0 is undefined.
	private String mLyricsId;
	private String mTitle;
	private String mArtistId;
	private String mArtist;
	private String mAlbum;
	private int mDuration;
	private Calendar mReleaseDate;			// null is undefined.
	private String mComposer;
	private String mWriter;
	private String mJancode;
	private String mPostUserId;
	private String mPostUserName;
	private Calendar mPostDate;				// null is undefined.
	private boolean mKashimesse;
	private int mDailyCount;
	/**
	 * The setters for these three fields store UNDEFINED in place of a null argument.
	 */
	private SpLyricsType mAvailableLyricsType;
	private SpLyricsType mPrefferedLyricsType;
	private SpLyricsRestriction mRestriction;
	private SpLyrics mLyrics;					// This can be subclass instance of SpLyrics.
	private String mThumbnailUrl;
	private String mImageUrl;
	private String mAffiliateUrl;				// affiliation URL String

    /**
     * The no-argument constructor does not set these license fields or the PreSing fields below.
     * They keep Java defaults (null, 0) until their setters or the parcel constructor assign them.
     */
    private String mLfId;
    private String mLfWriter;
    private String mLfPublisher;
    private String mLfTerritory;
    private int mLfShowRights;
    private String mLfLiceseString;

    // PreSing fields
    private String mPreSingData;
    /**
     * Only the value 1 marks PreSing data as present; for any other value getPreSingData returns
     * null.
     */
    private int mIsPreSing;

	/**
	 * Text fields listed here start as empty strings and dates start as null, so their getters
	 * return "" instead of null until a value is set.
	 */
	public SpSong() {
		mOrder = 0;
		mLyricsId = "";
		mTitle = "";
		mArtistId = "";
		mArtist = "";
		mAlbum = "";
		mDuration = 0;
		mReleaseDate = null;
		mComposer = "";
		mWriter = "";
		mJancode = "";
		mPostUserId = "";
		mPostUserName = "";
		mPostDate = null;
		mKashimesse = false;
		mDailyCount = 0;
		mAvailableLyricsType = SpLyricsType.UNDEFINED;
		mPrefferedLyricsType = SpLyricsType.UNDEFINED;
		mRestriction = SpLyricsRestriction.UNDEFINED;
		mLyrics = null;
		mThumbnailUrl = "";
		mImageUrl = "";
		mAffiliateUrl = "";
	}

	/**
	 * Fields are first reset to the no-argument defaults and then overwritten in the exact order
	 * writeToParcel uses. Adding or reordering a field on only one side shifts every later read.
	 */
	public SpSong(Parcel in) {
		mOrder = 0;
		mLyricsId = "";
		mTitle = "";
		mArtistId = "";
		mArtist = "";
		mAlbum = "";
		mDuration = 0;
		mReleaseDate = null;
		mComposer = "";
		mWriter = "";
		mJancode = "";
		mPostUserId = "";
		mPostUserName = "";
		mPostDate = null;
		mKashimesse = false;
		mDailyCount = 0;
		mAvailableLyricsType = SpLyricsType.UNDEFINED;
		mPrefferedLyricsType = SpLyricsType.UNDEFINED;
		mRestriction = SpLyricsRestriction.UNDEFINED;
		mLyrics = null;
		mThumbnailUrl = "";
		mImageUrl = "";
		mAffiliateUrl = "";

		mOrder = in.readInt();
		mLyricsId = in.readString();
		mTitle = in.readString();
		mArtistId = in.readString();
		mArtist = in.readString();
		mAlbum = in.readString();
		mDuration = in.readInt();

		// Dates travel as formatted strings. An empty string stands for an undefined (null) date,
		// matching the "" that writeToParcel writes.
		String releaseDate = in.readString();
		if (TextUtils.isEmpty(releaseDate)) {
			mReleaseDate = null;
		} else {
			setReleaseDate(SpUtils.parseDate(releaseDate));
		}

		mComposer = in.readString();
		mWriter = in.readString();
		mJancode = in.readString();
		mPostUserId = in.readString();
		mPostUserName = in.readString();

		String postDate = in.readString();
		if (TextUtils.isEmpty(postDate)) {
			mPostDate = null;
		} else {
			setPostDate(SpUtils.parseDate(postDate));
		}

		// Booleans are carried as ints: 0 reads as false and any other value reads as true.
		mKashimesse = (in.readInt() != 0 ? true : false);
		mDailyCount = in.readInt();
		mAvailableLyricsType = SpLyricsType.getInstance(in.readString());
		mPrefferedLyricsType = SpLyricsType.getInstance(in.readString());
		mRestriction = SpLyricsRestriction.getInstance(in.readString());

		// A type string comes before any lyrics object. An empty string means no lyrics object
		// follows in the parcel, so nothing more is read for it.
		String lyricsType = in.readString();
		if (TextUtils.isEmpty(lyricsType)) {
			mLyrics = null;
		} else {
			// The class loader is picked from the written type so readParcelable can rebuild the
			// matching lyrics class. A type outside the listed cases leaves the loader null.
			ClassLoader loader = null;
			SpLyricsType type = SpLyricsType.getInstance(lyricsType);
			switch (type) {
			case UNDEFINED:
				loader = SpLyrics.class.getClassLoader();
				break;
			case TXT:
				loader = SpTxtLyrics.class.getClassLoader();
				break;
			case LSY:
				loader = SpLsyLyrics.class.getClassLoader();
				break;
			case WSY:
				loader = SpWsyLyrics.class.getClassLoader();
				break;
			default:
				// do nothing
				break;
			}

			mLyrics = in.readParcelable(loader);
		}

		mThumbnailUrl = in.readString();
		mImageUrl = in.readString();
		mAffiliateUrl = in.readString();

        mLfId		      = in.readString();
        mLfWriter         = in.readString();
        mLfPublisher      = in.readString();
        mLfTerritory      = in.readString();
        mLfShowRights     = in.readInt();
        mLfLiceseString   = in.readString();

        mPreSingData         = in.readString();
        mIsPreSing           = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mOrder);
		dest.writeString(mLyricsId);
		dest.writeString(mTitle);
		dest.writeString(mArtistId);
		dest.writeString(mArtist);
		dest.writeString(mAlbum);
		dest.writeInt(mDuration);
		if (mReleaseDate == null) {
			dest.writeString("");
		} else {
			dest.writeString(SpUtils.formatDate(mReleaseDate.getTime()));
		}
		dest.writeString(mComposer);
		dest.writeString(mWriter);
		dest.writeString(mJancode);
		dest.writeString(mPostUserId);
		dest.writeString(mPostUserName);
		if (mPostDate == null) {
			dest.writeString("");
		} else {
			dest.writeString(SpUtils.formatDate(mPostDate.getTime()));
		}
		dest.writeInt(mKashimesse ? 1 : 0);
		dest.writeInt(mDailyCount);
		dest.writeString(mAvailableLyricsType.getValue());
		dest.writeString(mPrefferedLyricsType.getValue());
		dest.writeString(mRestriction.getCode());
		// The lyrics type is written before the object itself so the reader can choose a class
		// loader. Null lyrics become a single empty string with no parcelable after it.
		if (mLyrics == null) {
			dest.writeString("");
		} else {
			dest.writeString(mLyrics.type.getValue());
			dest.writeParcelable(mLyrics, 0);
		}
		dest.writeString(mThumbnailUrl);
		dest.writeString(mImageUrl);
		dest.writeString(mAffiliateUrl);

        dest.writeString( mLfId );
        dest.writeString( mLfWriter );
        dest.writeString( mLfPublisher );
        dest.writeString( mLfTerritory );
        dest.writeInt( mLfShowRights );
        dest.writeString( mLfLiceseString );

        dest.writeString( mPreSingData );
        dest.writeInt( mIsPreSing );
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		mOrder = order;
	}

	public String getLyricsId() {
		return mLyricsId;
	}

	public void setLyricsId(String lyricsId) {
		mLyricsId = (lyricsId == null ? "" : lyricsId);
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = (title == null ? "" : title);
	}

	public String getArtist() {
		return mArtist;
	}

	public void setArtist(String artist) {
		mArtist = (artist == null ? "" : artist);
	}

	public String getArtistId() {
		return mArtistId;
	}

	public void setArtistId(String artistId) {
		mArtistId = (artistId == null ? "" : artistId);
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setAlbum(String album) {
		mAlbum = (album == null ? "" : album);
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	public Calendar getReleaseDate() {
		return mReleaseDate;
	}

	/**
	 * The time is copied into a Calendar owned by this song, not kept as the caller's instance. An
	 * existing Calendar is reused and changed in place, so a Calendar returned earlier by
	 * getReleaseDate sees the new value.
	 */
	public void setReleaseDate(Calendar releaseDate) {
		if (releaseDate == null) {
			// set undefined
			mReleaseDate = null;
		} else {
			if (mReleaseDate == null) {
				mReleaseDate = Calendar.getInstance();
			}
			mReleaseDate.setTimeInMillis(releaseDate.getTimeInMillis());
		}
	}

	/**
	 * Follows the same copy rule as the Calendar overload, but takes the time from a Date.
	 */
	public void setReleaseDate(Date releaseDate) {
		if (releaseDate == null) {
			// set undefined
			mReleaseDate = null;
		} else {
			if (mReleaseDate == null) {
				mReleaseDate = Calendar.getInstance();
			}
			mReleaseDate.setTime(releaseDate);
		}
	}

	/**
	 * Returns true only for the calendar day 2999-12-31, at any time of that day. The month is
	 * shifted from Calendar's 0-based value to 1 through 12 before the comparison.
	 */
	private static boolean isInvalidDate(Calendar c) {
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int date = c.get(Calendar.DATE);
		if (year == 2999 && month == 12 && date == 31) {
			return true;
		}
		return false;
	}

	public String getComposer() {
		return mComposer;
	}

	public void setComposer(String composer) {
		mComposer = (composer == null ? "" : composer);
	}

	public String getWriter() {
		return mWriter;
	}

	public void setWriter(String writer) {
		mWriter = (writer == null ? "" : writer);
	}

	public String getJancode() {
		return mJancode;
	}

	public void setJancode(String jancode) {
		mJancode = (jancode == null ? "" : jancode);
	}

	/* package */ String getPostUserId() {
		return mPostUserId;
	}

	/* package */ void setPostUserId(String postUserId) {
		mPostUserId = (postUserId == null ? "" : postUserId);
	}

	public String getPostUserName() {
		return mPostUserName;
	}

	public void setPostUserName(String postUserName) {
		mPostUserName = (postUserName == null ? "" : postUserName);
	}

	public Calendar getPostDate() {
		return mPostDate;
	}

	/**
	 * Copies the time into a Calendar owned by this song, reusing and mutating the existing one as
	 * setReleaseDate does.
	 */
	public void setPostDate(Calendar postDate) {
		if (postDate == null) {
			// set undefined
			mPostDate = null;
		} else {
			if (mPostDate == null) {
				mPostDate = Calendar.getInstance();
			}
			mPostDate.setTimeInMillis(postDate.getTimeInMillis());
		}
	}

	public void setPostDate(Date postDate) {
		if (postDate == null) {
			// set undefined
			mPostDate = null;
		} else {
			if (mPostDate == null) {
				mPostDate = Calendar.getInstance();
			}
			mPostDate.setTime(postDate);
		}
	}

	public boolean hasKashimesse() {
		return mKashimesse;
	}

	public void setKashimesseFlag(boolean flag) {
		mKashimesse = flag;
	}

	/*package*/ void setKashimesseFlag(String klass) {
		if (SpUtils.isEmptyString(klass)) {
			mKashimesse = false;
		} else if ("0".equals(klass)) {
			mKashimesse = false;
		} else {
			mKashimesse = true;
		}
	}

	public int getDailyCount() {
		return mDailyCount;
	}

	public void setDailyCount(int count) {
		// Negative counts are clamped, so setDailyCount(-3) stores 0.
		mDailyCount = (count < 0 ? 0 : count);
	}

	public SpLyricsType getAvailableLyricsType() {
		return mAvailableLyricsType;
	}

	public void setAvailableLyricsType(SpLyricsType pivotType) {
		if (pivotType == null) pivotType = SpLyricsType.UNDEFINED;
		mAvailableLyricsType = pivotType;
	}

	/*package*/ SpLyricsType getPrefferedLyricsType() {
		return mPrefferedLyricsType;
	}

	/*package*/ void setPrefferedLyricsType(SpLyricsType type) {
		if (type == null) type = SpLyricsType.UNDEFINED;
		mPrefferedLyricsType = type;
	}

	public SpLyricsRestriction getLyricsRestriction() {
		return mRestriction;
	}

	/**
	 * Needs a non-null context. Returns null unless mIsPreSing is exactly 1.
	 */
	public String getPreSingData(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }

        // check presing flag
        if (mIsPreSing != 1)
            return null;

        // The lyrics and the phoneticData and rubyData objects from the stored PreSing JSON go
        // into one object. org.json drops a key whose value is null, so missing parts are left out
        // instead of written as null.
        JSONObject obj = new JSONObject();
		// If parsing mPreSingData fails, no put has run yet, so an empty object is what gets
		// encrypted.
		try {
            JSONObject lyrics = mLyrics != null ? SpUtils.toJSON( mLyrics ) : null;
            JSONObject presing = mPreSingData != null ? new JSONObject( mPreSingData ) : null;
            JSONObject phoneticData = presing != null ? presing.optJSONObject( "phoneticData" ) : null;
            JSONObject rubyData = presing != null ? presing.optJSONObject( "rubyData" ) : null;

            // create json for encryption

            obj
                .put( "lyricsData", lyrics )
                .put( "phoneticData", phoneticData )
                .put( "rubyData", rubyData );
        } catch ( JSONException e ) {
            // do nothing
        }

        // create password
        SpAppInfo appInfo = new SpAppInfo( context );
        // The password comes from app information built from the same context.
        String password = SpUtils.generatePassword( appInfo, context );

        // encrypt
        try {
            // Returns the encrypted form of the JSON text. A CryptoException yields null, the same
            // result as the non-PreSing case.
            return CryptoUtils.encrypt( obj.toString(), password.toCharArray() );
        } catch ( CryptoException e ) {
            return null;
        }
	}

	public void setLyricsRestriction(SpLyricsRestriction restriction) {
		if (restriction == null) {
			// set undefined
			mRestriction = SpLyricsRestriction.UNDEFINED;
		} else {
			mRestriction = restriction;
		}
	}

	/*package*/ SpLyrics getLyrics() {
		return mLyrics;
	}

	/*package*/ void setLyrics(SpLyrics lyrics) {
		mLyrics = lyrics;
	}

	/*package*/ String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	/*package*/ void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = (thumbnailUrl == null ? "" : thumbnailUrl);
	}

	/*package*/ String getImageUrl() {
		return mImageUrl;
	}

	/*package*/ void setImageUrl(String imageUrl) {
		mImageUrl = (imageUrl == null ? "" : imageUrl);
	}

	/*package*/ String getAffiliateUrl() {
		return mAffiliateUrl;
	}

	/*package*/ void setAffiliateUrl(String affiliateUrl) {
		mAffiliateUrl = (affiliateUrl == null ? "" : affiliateUrl);
	}

    /*package*/ String getLfId() {
        return mLfId;
    }

    /*package*/ void setLfId( String value ) {
        // Unlike the text setters above, these license setters store null exactly as given.
        mLfId = value;
    }

    /*package*/ String getLfWriter() {
        return mLfWriter;
    }

    /*package*/ void setLfWriter( String value ) {
        mLfWriter = value;
    }

    /*package*/ String getLfPublisher() {
        return mLfPublisher;
    }

    /*package*/ void setLfPublisher( String value ) {
        mLfPublisher = value;
    }

    /*package*/ String getLfTerritory() {
        return mLfTerritory;
    }

    /*package*/ void setLfTerritory( String value ) {
        mLfTerritory = value;
    }

    /*package*/ int getLfShowRights() {
        return mLfShowRights;
    }

    /*package*/ void setLfShowRights( int value ) {
        mLfShowRights = value;
    }

    /*package*/ String getLfLicenseString() {
        return mLfLiceseString;
    }

    /*package*/ void setLfLicenseString( String value ) {
        mLfLiceseString = value;
    }

    /*package*/ void setPreSingData( String value ) {
        mPreSingData = value;
    }

    /*package*/ void setIsPreSing( int value ) {
        mIsPreSing = value;
    }

}
