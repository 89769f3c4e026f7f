import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Constants, Runnable {

    private static int[] intTable;
    private static boolean stateFlag;
    private static int iCinematicsCount;
    private static short[] sBuffer;
    private static byte[] bBuffer;
    private static int iTotalTracks;
    private static short[] sTrackOffsetBuff;
    private static byte[] cScriptBuff;
    private static boolean[] bTracksOn;
    private static int[] iTrackFrameCounter;
    private static byte[] cTrackControlBuff;
    private static byte[] cTrackFlags;
    private static int[] iResumePoint;
    private static int[] iByteCodeIP;
    private static int[] iByteCodeTop;
    private static int[] iTrackDeltaX;
    private static int[] iTrackDeltaY;
    private static Sprite2[] sprTrackSpriteObj;
    private static Sprite2[] sprActiveSprites;
    private static int iActiveTracksCount;
    private static int iActiveFirstTrackID;
    private static boolean cinematicOnScreen;
    private static Sprite2 activeLevel;
    private static Sprite2 sprCinematicActor;
    private long lastTime;
    public static int gameState;
    private static int cinematicStartCount;
    public static Sprite2 player;
    public static byte[] settingsData;

/**
 * Parses the cinematics buffer: the id and track count of each cinematic,
 * then the offset, control type and flags of each track, skipping over
 * the commands and their arguments.
 */
private static void loadCinematics(byte[] buff)
{
	// Offsets are shorts, so all track data must end within the first 32767 bytes of the buffer.
	// Byte 0 is the cinematic count, 0 to 255.
	short offset =1;
	iTotalTracks=0;
	sBuffer = new short [iCinematicsCount = (buff[0] & 0xFF)];
	bBuffer = new byte  [iCinematicsCount];  
	
	
	for ( int i = 0; i < iCinematicsCount; i++)
	{
		// Ids are little-endian: bytes 0x34, 0x12 give 0x1234. With duplicate ids, lookups always
		// take the first match.
		sBuffer[i] = (short)( (buff[offset+1] & 0xFF) << 8 |(buff[offset] & 0xFF) );
		offset+=2;
		iTotalTracks += bBuffer[i] = buff[offset++];
	}
    // One extra slot holds the end of the last track, so that startTrack can use the next track's
    // offset as the bytecode limit for any track.
    sTrackOffsetBuff  = new short[iTotalTracks + 1];
	bTracksOn  = new boolean[iTotalTracks];
	iTrackFrameCounter = new int[iTotalTracks];
	cTrackControlBuff = new byte[iTotalTracks];
	cTrackFlags = new byte[iTotalTracks];
	iResumePoint = new int[iTotalTracks];
	iByteCodeIP = new int[iTotalTracks];
	iByteCodeTop = new int[iTotalTracks];
	iTrackDeltaX = new int[iTotalTracks];
	iTrackDeltaY = new int[iTotalTracks];
	sprTrackSpriteObj = new Sprite2[iTotalTracks];
	sprActiveSprites = new Sprite2[iTotalTracks];
	cScriptBuff = buff;
		int nCurTrack = 0;
		for ( int i = 0; i < iCinematicsCount; i++)
			for ( int j = 0; j < bBuffer[i]; j++ )
		{
			sTrackOffsetBuff[nCurTrack] = offset;
			// Track header: control type, flags, a two-byte field only for types 2 and 3 (the
			// actor id for type 2), then a two-byte command count.
			byte Ti = cTrackControlBuff[nCurTrack] = buff[offset];
			cTrackFlags[nCurTrack] = buff[offset + 1];
			short lowOffset = offset;
			lowOffset+=2;
			if(Ti == 2 || Ti == 3){
				lowOffset+=2;
			}
			short nCommands = (short)( (buff[lowOffset+1] & 0xFF) << 8 | (buff[lowOffset] & 0xFF) );
			
			offset = (short)(lowOffset + 2);
			for ( int nCmd = 0; nCmd < nCommands; nCmd++ )
			{
				// Each command has two bytes, then an argument count, then for each argument a
				// type byte and a fixed-size payload. Types not listed have no payload. These
				// sizes must match what the commands actually store, or every later track offset
				// shifts.
				offset += 2;
				byte nArgs = buff[offset++];
				for ( int a = 0; a < nArgs; a++ ){
					switch ( buff[offset++] )
				{
					case    11:	offset += 4; break;
					case    12:	offset += 4; break;
					case    13:	offset += 5; break;
					case    21:	offset += 4; break;
					case    22:	offset++;break;
					case    23:	offset += 4;break;
					case    24:	offset += 4;break;
					case    31:	offset += 4;break;
					case    32:	offset += 2;break;
					case    34:	offset += 4;break;
					case    35:	offset += 6;break;
					case    36:	offset += 8;break;
					case    37:	offset += 2; break;
					case    38:	offset += 4; break;
					case    39:	offset += 6; break;
					case    41:	offset += 4; break;
					case    42:	offset += 1; break;
					case    43:	offset += 4; break;
					case    44:	offset += 4; break;
					case    50:	offset += 6; break;
					case    51:	offset += 4; break;
					case    52:	offset += 4; break;
					case    53:	offset += 2; break;
					case    54:	offset += 2; break;
					case    55:	offset += 10; break;
					case    56:	offset += 4; break;
					case    57:	offset += 8; break;
					case    58:	offset += 4; break;
					case    59:	offset += 8; break;
					case    60:	offset += 6; break;
					case    61:	offset += 6; break;
					case    62:	offset += 2; break;
					case    63:	offset += 8; break;
					case    64:	offset += 4; break;
					case    65:	offset += 6; break;
					case    66:	offset += 6; break;
					case    67:	offset += 4; break;
					case    68:	offset += 6; break;
					case    69:	offset += 2; break;
					case    70:	offset += 2; break;
					case    71:	offset += 2; break;
					case    72:	offset += 6; break;
					case    73:	offset += 2; break;
					case    74:	offset += 4; break;
					
					
				}
				}
			}
			nCurTrack++;
		}
	sTrackOffsetBuff[iTotalTracks] = offset;

	
}

	/**
 * Starts a track, optionally suspended. A track with control type 2 is
 * linked to the actor whose id follows the track header.
 */
private static void startTrack(int nTrackNumAndType, boolean bStartSuspended)
{
	
	// Stopping first releases any sprite still linked from an earlier run.
	stopTrack(nTrackNumAndType);
	bTracksOn[nTrackNumAndType] = true;
	
	iTrackFrameCounter[nTrackNumAndType] = -1;
	iResumePoint               [nTrackNumAndType] = -1;
	iByteCodeTop              [nTrackNumAndType] = sTrackOffsetBuff[nTrackNumAndType + 1];
	iTrackDeltaX               [nTrackNumAndType] = 0;
	iTrackDeltaY               [nTrackNumAndType] = 0;
	// Skips the control type and flags.
	int ip = (int)sTrackOffsetBuff[nTrackNumAndType] + 2;
	switch ( cTrackControlBuff[nTrackNumAndType]  )
	{
	case 2:
		{//get linked sprite
			short nSpr = (short)( (cScriptBuff[ip+1] & 0xFF) << 8 |(cScriptBuff[ip] & 0xFF));
			ip+=2;
			Sprite2 spr = Sprite2.getById(nSpr);
			// An unknown actor id leaves the track without a linked sprite.
			if ( spr != null )
			{
				sprTrackSpriteObj[nTrackNumAndType] = spr;
				if ( (spr.type == 3) || (spr.type == 1) || ( spr.type == 6 ) || ( spr.type == 5 ) || ( spr.type == 2 ) || ( Sprite2.isLinkableType( spr.type )) )
					spr.handleCommand(22, -1 );
			}
		}
		break;
	}
	// Steps over two more header bytes. For type 2 these follow the actor id and are the command
	// count.
	ip += 2;
	iByteCodeIP[nTrackNumAndType] = ip;
	
	if (bStartSuspended){
		// Bit 0x02 of the flags marks the track as suspended.
		cTrackFlags[nTrackNumAndType] |= 2;
	}else{
		cTrackFlags[nTrackNumAndType] &= ~2;
	}
	return;
	}



/**
 * Stops a track and releases the sprite linked to it.
 */
private static void stopTrack(int nTrackNumAndType)
{
	bTracksOn[nTrackNumAndType] = false;
	Sprite2 spr;
	if ( (spr = sprTrackSpriteObj[nTrackNumAndType]) != null )
	{
		// Type 6 sprites with aiValues[29] equal to 1 are not sent command 23.
		if ( spr.type != 6 || spr.aiValues[29] != 1 )
			spr.handleCommand(23, -1);
	}
	sprTrackSpriteObj[nTrackNumAndType] = null;
	sprActiveSprites[nTrackNumAndType] = null;
		}

 

/**
 * Applies a state to every track of the cinematic with the given id:
 * 0 stops the tracks, 1 turns them off, 2 turns them on.
 * @return true if the cinematic was found.
 */
private static boolean setCinematicTrackState(int nId, int State)
{
     
	for ( int i = 0; i < iCinematicsCount; i++ )
	{
		if ( sBuffer[i] == nId )
		{
			// A cinematic's first track is the sum of the track counts before it. With counts 3,
			// 2, 4, cinematic 2 starts at track 5.
			int nFirstTrack = 0;
			int nCin = i;
			for ( int u = 0; u < nCin;u++ )
				nFirstTrack += ( (int)bBuffer[u]);//calculate starting track
			
			// This sets the active range for every state, including unknown ones, so a later
			// endCinematic acts on these tracks.
			iActiveFirstTrackID = nFirstTrack;
			iActiveTracksCount = bBuffer[nCin];
			for (int j = 0; j < iActiveTracksCount; j++){
				switch (State){
				case 0:
					stopTrack(iActiveFirstTrackID + j);
					break;
				case 1:
					bTracksOn[iActiveFirstTrackID + j] = false;	   
					
					break;
				case 2:
					bTracksOn[iActiveFirstTrackID + j] = true;
					break;

				}
			}
			
			return true;
		}
	}
	return false;
}

/**
 * Clears the suspend flag on every track of the cinematic with the given id.
 * @return true if the cinematic was found.
 */
private static boolean resumeCinematicTrack(int nId)
{
	
	for ( int i = 0; i < iCinematicsCount; i++ ) {
		if ( sBuffer[i] == nId ) {
			int nFirstTrack = 0;
			int nCin = i;
			for ( int u = 0; u < nCin; u++ ){
				nFirstTrack += ( (int)bBuffer[u] );//calculate starting track
			}
			// The active range is not changed here.
			for ( int j = 0; j < (int)bBuffer[nCin]; j++ )
				cTrackFlags[nFirstTrack + j] &= ~2;
			return true;
		}
	}
	return false;
}


/**
 * Starts the cinematic with the given id.
 * @return true if the cinematic was found.
 */
private static boolean startCinematic(int cinematicID, boolean byAIScript)
{
	
	// This is set even when the id is not found.
	cinematicOnScreen = byAIScript;
	if (byAIScript && ( settingsData[36] != 1 || cinematicID != 121)) {
		setMenuItems(-2, 6, false);
	}
		
	for ( int i = 0; i < iCinematicsCount; i++ ) {
		if ( sBuffer[i] == cinematicID ) {
			
			beginCinematic(i );
			return true;
		}
	}
	return false;
}

/**
 * Switches the game into the cinematic state and starts every track of
 * the cinematic at the given index.
 */
private static void beginCinematic(int cin){
	
	for ( Sprite2 spr = (Sprite2.lists[1]);
	spr != null;
	spr = spr.next )  {
		// Clears the action state of every sprite in list 1 before the tracks take over.
		spr.actionIndex = -1;
		spr.actionTimer = 0;
}

	setScreen(2);
	cinematicStartCount++;
	sprCinematicActor = null;
	if ( player != null ){
		// The player stays marked as removed until something else clears the flag.
		player.removed = true;
		if (player.attachment != null){
			 player.setMode( 0 );
			player.refresh();
		}
	}
	int nFirstTrack = 0;
	int nCin = cin;
	for (int u =0; u < cin;u++ )
		
    	nFirstTrack += ( (int)bBuffer[u] );//calculate starting track
	
	iActiveFirstTrackID = nFirstTrack;
	iActiveTracksCount = (int)bBuffer[nCin];
	
	for (int j=0; j< iActiveTracksCount; j++)  
		startTrack(iActiveFirstTrackID + j, false);
}

/**
 * Starts the cinematic with the given id in the background, without
 * changing the game state.
 */
private static void startBackgroundCinematic( int cinematicID, boolean byAIScript )
{
	for ( int i = 0; i < iCinematicsCount; i++ ) {
		if ( sBuffer[i] == cinematicID ) {
			
			// Does not set the active range, so endCinematic does not stop these tracks. Here
			// byAIScript starts them suspended. An unknown id is ignored.
			startCinematicByIndex(i, byAIScript );
			return;
		}
	}
}
private static void startCinematicByIndex(int cin, boolean byAIScript ){
			int nFirstTrack = 0;
			int nCin = cin;
			for ( int u = 0; u < nCin;u++)
				nFirstTrack += ( (int)bBuffer[u]);//calculate starting track
			
			for (int j = 0; j < (int)bBuffer[nCin]; j++)
				{
				
				startTrack(nFirstTrack+j, byAIScript);
				}
}

/**
 * Stops the active cinematic's tracks and leaves the cinematic state.
 */
private static void endCinematic()
{
	// The player must be non-null here.
	player.handleCommand(23, -1);
	for ( int i = 0; i < iActiveTracksCount; i++ )
		stopTrack(iActiveFirstTrackID + i);
	
	setScreen(3);
	// Adds bit 0x10 to the game state without clearing the other bits.
	gameState |= 0x10;
	return;
	}


}
