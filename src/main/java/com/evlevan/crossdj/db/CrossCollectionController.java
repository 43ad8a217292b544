/*
 * Stores per-track DJ data (BPM, harmonic key, and a packed cue/loop/locator string) in a content
 * provider, and pushes cue data into the mix engine's player. The source type picks the local or
 * cloud collection URI, the key column, and whether rows match on track_id or track_code_id. Cue
 * data is cached in mCueLoops as "Name:value" entries and reset whenever the current track
 * changes. If a save finds no cache, it queries the row asynchronously, and the pending change
 * travels in a CueLoopContainer cookie to be applied in onQueryComplete. Writes go through
 * AsyncQueryHandler updates; an update that matches nothing for a cloud track becomes an insert.
 */
package com.evlevan.crossdj.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.utils.KeyUtils;

public final class CrossCollectionController extends MvCollectionController
{

	protected CrossCollectionController(int playerId, ContentResolver cr)
	{
		super(playerId, cr);
		// Callbacks run after the handler finishes each request, and each token selects which
		// request finished.
		mDatabaseAsyncWorker = new AsyncQueryHandler(cr)
		{

			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor)
			{
				switch (token)
				{
					case RETRIEVE_CUE_LOOPS:
						{
							// Only the first column of the first row is read, and a missing row
							// leaves the value null so the defaults are used.
							String cueLoops = null;
							if (cursor != null)
							{
								if (cursor.moveToFirst())
								{
									cueLoops = cursor.getString(0);
								}
								cursor.close();
							}

							// The cache must be filled before the pending operation runs, since
							// every save below writes into mCueLoops.
							computeCueLoopStringToArray(cueLoops);

							CueLoopContainer con = (CueLoopContainer) cookie;
							switch (con.currentOperation)
							{
								case CueLoopContainer.LOCATOR_OPERATION:
									saveLocatorsInternal(con.locatorId, con.locatorValue);
									break;

								case CueLoopContainer.LOOP_OPERATION:
									saveLoopInternal(con.autoLoopId, con.autoLoopValue);
									break;

								case CueLoopContainer.MAIN_CUE_OPERATION:
									saveMainCueInternal(con.mainCuePos);
									break;

								case CueLoopContainer.LOAD_CUE_TO_ENGINE_OPERATION:
									loadCueLoopsToDjMixEngineInternal();
									break;

							}
						}
						break;
				}
			}

			@Override
			protected void onUpdateComplete(int token, Object cookie, int result)
			{
				switch (token)
				{
					case UPDATE_DATABASE:
						UpdateDatabaseContainer con = (UpdateDatabaseContainer) cookie;
						// Zero rows updated means the track has no row yet at that URI.
						if (result <= 0)
						{
							MediaInfo mediaInfo = con.mediaInfo;
							if (mediaInfo.sourceType > MediaInfo.srcType_MyMix)
							{
								//since the file is not in cloud collection we try to add track_code_id to columns to insert and then insert it into cloud db
								ContentValues values = con.values;
								values.put("track_code_id", String.valueOf(mediaInfo.mvUniqueId));
								// The values are taken from the cookie, so the insert carries the
								// same change the failed update tried to make.
								mDatabaseAsyncWorker.startInsert(INSERT_REMOTE_TRACK, null,
										CrossMediaStore.CollectionCloud.CONTENT_URI, con.values);

							}
						}
						break;
				}
			}
		};


	}

	/**
	 * Carries one pending cue, loop or locator change across the asynchronous cue query.
	 * currentOperation picks which fields are used.
	 */
	private static final class CueLoopContainer
	{

		public static final int LOCATOR_OPERATION = 0;
		public static final int LOOP_OPERATION = 1;
		public static final int MAIN_CUE_OPERATION = 3;
		public static final int LOAD_CUE_TO_ENGINE_OPERATION = 4;

		public int currentOperation = -1;

		public int locatorId;
		public float locatorValue;
		public int autoLoopId;
		public float autoLoopValue;
		public float mainCuePos;

	}

	private final AsyncQueryHandler mDatabaseAsyncWorker;

	/**
	 * QUERY TOKEN VALUE
	 */
	private static final int UPDATE_DATABASE = 0;
	private static final int INSERT_REMOTE_TRACK = 1;
	private static final int RETRIEVE_CUE_LOOPS = 2;

	/**
	 * Used when a track has no stored cue string: every slot is "-1", in the order of the idCues
	 * ordinals used as array indexes.
	 */
	private static final String DEFAULT_CUELOOP_STR = "MainCue:-1/MainLoopId:-1/MainLoopStart:-1/Locator1:-1/Locator2:-1/Locator3:-1/Locator4:-1/Locator5:-1/Locator6:-1/Locator7:-1/Locator8:-1";

	/**
	 * Entries look like "MainCue:-1" and are indexed by idCues ordinal; null means not loaded for
	 * the current track.
	 */
	private String[] mCueLoops;

	@Override
	public boolean wantTransitionAreas()
	{
		return false;
	}

	@Override
	public void saveTransitionAreas(double[] areas)
	{

	}

	/**
	 * With no cache yet, the cue is kept in a container and saved once the asynchronous query
	 * returns. Otherwise it is written at once.
	 */
	@Override
	public void saveMainCue(float cue)
	{
		if (mCueLoops == null)
		{
			CueLoopContainer con = new CueLoopContainer();
			con.mainCuePos = cue;
			con.currentOperation = CueLoopContainer.MAIN_CUE_OPERATION;
			retrieveCueLoopsInternal(con, true);
		} else
			saveMainCueInternal(cue);

	}

	@Override
	public void saveLoop(int loopId, float loopValue)
	{
		if (mCueLoops == null)
		{
			CueLoopContainer con = new CueLoopContainer();
			con.autoLoopId = loopId;
			con.autoLoopValue = loopValue;
			con.currentOperation = CueLoopContainer.LOOP_OPERATION;
			retrieveCueLoopsInternal(con, true);
		} else
			saveLoopInternal(loopId, loopValue);

	}

	@Override
	public void saveLocators(int locId, float locValue)
	{
		if (mCueLoops == null)
		{
			CueLoopContainer con = new CueLoopContainer();
			con.locatorId = locId;
			con.locatorValue = locValue;
			con.currentOperation = CueLoopContainer.LOCATOR_OPERATION;
			retrieveCueLoopsInternal(con, true);
		} else
			saveLocatorsInternal(locId, locValue);

	}

	@Override
	public void setCurrentMediaInfo(MediaInfo mediaInfo)
	{
		// Clearing the cache under the same lock as the track change makes the next save or load
		// read the new track's row.
		synchronized (this)
		{
			super.setCurrentMediaInfo(mediaInfo);
			mCueLoops = null;
		}
	}

	@Override
	public void loadCueLoopsToDjMixEngine()
	{

		// Loads synchronously so the cache is filled before the engine array is built below.
		if (mCueLoops == null)
			retrieveCueLoopsInternal(null, false);

		loadCueLoopsToDjMixEngineInternal();
	}

	private void loadCueLoopsToDjMixEngineInternal()
	{
		// Slots 0 to 2 hold the main cue, loop id and loop start. Each locator goes to the slot at
		// its own idCues ordinal. Each value is the text after the colon in its entry.
		double iCueLoops[] = new double[idCues.values().length];

		double mainCue = Double.parseDouble(mCueLoops[idCues.MainCue.ordinal()].split(":")[1]);
		iCueLoops[0] = mainCue;

		String[] mainloop =
				{
						mCueLoops[idCues.MainLoopId
								.ordinal()].split(":")[1],
						mCueLoops[idCues.MainLoopStart
								.ordinal()].split(":")[1]
				};

		iCueLoops[1] = Double.parseDouble(mainloop[0]);
		iCueLoops[2] = Double.parseDouble(mainloop[1]);

		// compute other locators
		String []cueValues = new String[mCueLoops.length];
		for (int i = 0; i < mCueLoops.length; ++i)
		{
			cueValues[i] = mCueLoops[i].split(":")[1];
		}

		double locValue;
		for (int i = idCues.Locator1.ordinal(); i <= idCues.Locator8.ordinal(); i++)
		{
			locValue = Double.parseDouble(cueValues[i]);
			iCueLoops[i] = locValue;
		}

		// The array goes to the player for this controller's player index.
		MixSession.getDjMixInstance().player().setDbParams(mPlayerIdx, iCueLoops);
	}

	@Override
	public void saveBpm(float bpm)
	{
		if (getCurrentMediaInfo() == null)
			return;

		ContentValues valuesToChange = new ContentValues();
		valuesToChange.put("bpm", bpm);
		addChangeToDatabase(valuesToChange);

	}

	@Override
	public void saveKey(String key)
	{
		MediaInfo mediaInfo = getCurrentMediaInfo();
		if (mediaInfo == null)
			return;

		// The key is stored as its index in the Camelot key list. An unknown key gives -1 and
		// nothing is written.
		int pos = KeyUtils.CamelotKeys.indexOf(key);

		ContentValues valuesToChange = new ContentValues();
		String keyCol = getKeyColumnFromSourceType(mediaInfo.sourceType);
		// MyMix tracks have no key column, so their key is not saved.
		if (TextUtils.isEmpty(keyCol))
			return;
		if (pos >= 0)
		{
			valuesToChange.put(keyCol, pos);
			addChangeToDatabase(valuesToChange);

		}

	}


	@Override
	protected boolean shouldRegisterToNativeEvents()
	{
		return true;
	}


	protected String retrieveSelectionStr()
	{
		// source types above 1 are stored in the cloud collection
		boolean cloudSource = getCurrentMediaInfo().sourceType > MediaInfo.srcType_MyMix;
		return (cloudSource ? "track_code_id" : "track_id") + " = ?";
	}

	/**
	 * Unknown source types throw rather than choosing a column.
	 */
	private String getKeyColumnFromSourceType(int sourceType)
	{
		switch (sourceType)
		{
			case MediaInfo.srcType_Local:
				return "harmonic_key";
			case MediaInfo.srcType_MyMix:
				return null;
			case MediaInfo.srcType_Rdio:
			case MediaInfo.srcType_Soundcloud:
				return "key";
			default:
				throw new IllegalArgumentException("Cannot retrieve the correct uri");
		}
	}

	private Uri getUriFromSourceType(int sourceType)
	{
		switch (sourceType)
		{
			case MediaInfo.srcType_Local:
			case MediaInfo.srcType_MyMix:
				return CrossMediaStore.Collection.CONTENT_URI;
			case MediaInfo.srcType_Rdio:
			case MediaInfo.srcType_Soundcloud:
				return CrossMediaStore.CollectionCloud.CONTENT_URI;
			default:
				throw new IllegalArgumentException("Cannot retrieve the correct uri");
		}
	}

	/**
	 * The media info and values ride along as the cookie so onUpdateComplete can fall back to an
	 * insert. The cookie keeps the track as it was when the update was queued.
	 */
	private void addChangeToDatabase(ContentValues values)
	{
		String selection = retrieveSelectionStr();
		MediaInfo mediaInfo = getCurrentMediaInfo();
		UpdateDatabaseContainer updateDatabaseContainer = new UpdateDatabaseContainer();
		updateDatabaseContainer.mediaInfo = mediaInfo;
		updateDatabaseContainer.values = values;
		mDatabaseAsyncWorker.startUpdate(UPDATE_DATABASE, updateDatabaseContainer, getUriFromSourceType(mediaInfo.sourceType), values, selection,
				new String[]
						{mediaInfo.mvUniqueId});
	}

	private void computeCueLoopStringToArray(String cueLoops)
	{
		// A null or empty stored string falls back to all defaults.
		if (TextUtils.isEmpty(cueLoops))
			cueLoops = DEFAULT_CUELOOP_STR;

		mCueLoops = cueLoops.split("/");

		// A shorter stored string is padded with "LabelN:-1" entries up to the enum size. A longer
		// one throws, since its extra entries have no slot.
		if (mCueLoops.length != idCues.values().length)
		{
			if (mCueLoops.length >= idCues.values().length)
			{
				throw new UnsupportedOperationException("Cannot parse cueLoops with a number of cues within DB > idCues enum");
			}

			for (int i = mCueLoops.length; i < idCues.values().length; i++)
			{
				cueLoops += "/Label" + i + ":-1";
			}
			mCueLoops = cueLoops.split("/");
		}
	}

	private static final class UpdateDatabaseContainer
	{
		public MediaInfo mediaInfo;
		public ContentValues values;
	}

	/**
	 * Without a current track the cache is filled with defaults and no query is made. In async
	 * mode the cache is filled later in onQueryComplete, not here.
	 */
	private void retrieveCueLoopsInternal(CueLoopContainer con, boolean async)
	{
		String cueStr = null;
		MediaInfo mediaInfo = getCurrentMediaInfo();
		if (mediaInfo != null)
		{
			if (async)
			{
				mDatabaseAsyncWorker.startQuery(RETRIEVE_CUE_LOOPS, con, getUriFromSourceType(mediaInfo.sourceType),
						new String[]{"cue_loops"},
						retrieveSelectionStr(),
						new String[]{String.valueOf(mediaInfo.mvUniqueId)},
						null);
			} else
			{
				Cursor cursor = mContentResolver.query(getUriFromSourceType(mediaInfo.sourceType),
						new String[]{"cue_loops"},
						retrieveSelectionStr(),
						new String[]{String.valueOf(mediaInfo.mvUniqueId)},
						null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						cueStr = cursor.getString(0);
					}
					cursor.close();
				}

				computeCueLoopStringToArray(cueStr);
			}
		} else
			computeCueLoopStringToArray(null);

	}

	private void saveMainCueInternal(double cue)
	{
		mCueLoops[idCues.MainCue.ordinal()] = idCues.MainCue.name() + ":" + cue;
		saveCueLoopsInternal();
	}

	private void saveCueLoopsInternal()
	{
		if (getCurrentMediaInfo() == null)
			return;

		// Joins the entries with "/" so that computeCueLoopStringToArray's split gives back the
		// same array.
		StringBuilder str = new StringBuilder(mCueLoops[0]);
		for (int i = 1; i < mCueLoops.length; i++)
		{
			str.append("/").append(mCueLoops[i]);
		}

		String cueLoops = str.toString();

		ContentValues values = new ContentValues();
		values.put("cue_loops", cueLoops);
		addChangeToDatabase(values);
	}

	private void saveLoopInternal(int loopId, float loopValue)
	{
		mCueLoops[idCues.MainLoopId.ordinal()] = idCues.MainLoopId.name() + ":" + loopId;
		mCueLoops[idCues.MainLoopStart.ordinal()] = idCues.MainLoopStart.name() + ":" + loopValue;
		saveCueLoopsInternal();
	}

	private void saveLocatorsInternal(int locId, float locValue)
	{
		// locId is the array index, not the locator number. For example, with Locator1 at ordinal
		// 3, locId 5 writes "Locator3:value".
		mCueLoops[locId] = "Locator" + (locId - idCues.Locator1.ordinal() + 1) + ":" + locValue;
		saveCueLoopsInternal();
	}


	/**
	 * The constructor is protected, so code outside this package creates the controller through
	 * this factory.
	 */
	public static class CrossCollectionControllerFactory implements MvCollectionController.MvCollectionControllerFactory
	{

		@Override
		public MvCollectionController create(int playerId, ContentResolver cr)
		{
			return new CrossCollectionController(playerId, cr);
		}
	}

}
