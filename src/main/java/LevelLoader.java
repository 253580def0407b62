import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a level (".sce" resource): tile layers, map cells, sprites and their paths.
 */
public final class LevelLoader {

	// internal state
	private InputStream stream;
	private int length;
	private byte[] data;
	private int readPos;

	// layer state
	private short flags;

	private short[][][] tileData;
	public int[] layerWidths, layerHeights;
	public int layerCount;

	private int spriteCount;

	// world
	private TileMapLoader world;

	public int stringCount;
	public String[] strings;

	// one byte per map cell
	private byte[][] mapData;

	public int width, height;
	public int tileWidth, tileHeight;
	public int maxLayer;

	public Sprite[] sprites;
	public int spriteTotal;
	public int playerIndex;
	public int exitIndex;


	/*
	 * assumes paths are set up properly in its resource data.
	 */
	public LevelLoader(String nameURL) {

		try {

			// get length of stream
			stream = getClass().getResourceAsStream( nameURL + ".sce" );
			// The resource length isn't known beforehand, so the stream is read once to count
			// bytes and opened again to fill a buffer of that size.
			length = 0;
			while( stream.read() != -1 ) {
				length++;
			}
			stream.close();

			// get the data
			stream = getClass().getResourceAsStream( nameURL + ".sce" );
			data = new byte[length];
			new DataInputStream( stream ).readFully( data );
			stream.close();
			stream = null;

		}

		catch( IOException e ) {
			System.out.println( "Resource() error:" + e );
		}

		// All parsing happens here. data is dropped afterwards, so the read helpers only work
		// during construction.
		readPos = 0;
		readHeader();

		// dump temporary reading variables, saving precious memory
		data = null;

	}

	// Stream Functions
	///////////////////////////////////////////////////////////

	private byte readByte() {
		// Every reader advances readPos, so the call order must match the file layout exactly.
		return data[readPos++];
	}

	private short readShort() {
		// Little-endian; (b + 256) & 0xff is the unsigned byte value. Bytes 0x34, 0x12 give
		// 0x1234.
		return (short) ( ( ( data[readPos++] + 256 ) & 0xff ) + ( ( ( data[readPos++] + 256 ) & 0xff ) << 8 ) );
	}

	private int readInt() {
		int returnInt;
		// Little-endian, four bytes, low byte first.
		returnInt = ( ( data[readPos++] + 256 ) & 0xff );
		returnInt += ( ( ( data[readPos++] + 256 ) & 0xff ) << 8 );
		returnInt += ( ( ( data[readPos++] + 256 ) & 0xff ) << 16 );
		returnInt += ( ( ( data[readPos++] + 256 ) & 0xff ) << 24 );

		return returnInt;
	}

	/*
	 * inputs have to be 32 characters, with NULL padding.
	 */

	private String readString() {
		// Each string is a fixed 32-byte field. On a NUL at position loop, the remaining 31 - loop
		// bytes are skipped so exactly 32 are consumed: "ab" reads 3 bytes and skips 29. With no
		// NUL, all 32 bytes form the string.
		byte[] buffer = new byte[32];

		int loop;

		for( loop = 0; loop < 32; loop++ ) {
			buffer[loop] = readByte();

			if( buffer[loop] == '\0' ) {
				readPos += ( 31 - loop );
				break;
			}

		}

		return new String( buffer, 0, loop );

	}

	// Entity Reading
	//////////////////////////////////////////////////////////////

	private void readHeader() {

		/*
		 * map resolution
		 */
		width = readInt();
		// Sizes are stored in pixels and turned into tile counts below; 640 pixels with 32-pixel
		// tiles gives 20. Tile sizes are signed bytes.
		height = readInt();

		// tile resolution
		tileWidth = readByte();
		tileHeight = readByte();

		// convert from pixels to tiles
		width /= tileWidth;
		height /= tileHeight;

		// flags, includes map type and layer mask /////////////////////////
		flags = readShort();

		// Bits 1, 2, 4 and 0x10 each mark a layer, while bit 8 is not counted. 0x20 marks map data
		// and 0x40 marks sprite records.
		layerCount = 0;

		// count the layers present in the mask
		if( ( flags & 1 ) == 1 ) {
			layerCount++;
		}

		if( ( flags & 2 ) == 2 ) {
			layerCount++;
		}

		if( ( flags & 4 ) == 4 ) {
			layerCount++;
		}

		if( ( flags & 0x10 ) == 0x10 ) {
			layerCount++;
		}

		// //////////////// STRINGS /////////////////////////////////////////

		// string count
		stringCount = readInt();

		strings = new String[stringCount];

		for( int loop = 0; loop < stringCount; loop++ ) {
			strings[loop] = readString();
		}

		// /////////////// LAYER DATA
		// ////////////////////////////////////////////

		tileData = new short[layerCount][][];

		layerWidths = new int[layerCount];
		layerHeights = new int[layerCount];

		// setup each above layer by length, width pair
		for( int loop = 0; loop < layerCount; loop++ ) {

			// dimension pair for the layer
			layerWidths[loop] = readInt();
			layerHeights[loop] = readInt();

			// The array is indexed [x][y] while the file is row-major, so getTile takes x before
			// y.
			tileData[loop] = new short[layerWidths[loop]][layerHeights[loop]];

			// outer loop runs over Y
			for( int ypos = 0; ypos < layerHeights[loop]; ypos++ ) {

				// with X inner of course. so this does read in [x,y]
				for( int xpos = 0; xpos < layerWidths[loop]; xpos++ ) {
					tileData[loop][xpos][ypos] = readShort();
				}

			}

		}

		// //////////////// MAP DATA ////////////////////////////////////////////

		if( ( flags & 0x20 ) == 0x20 ) {

			// Eight bytes before the cells are skipped. Then width times height signed bytes
			// follow, row by row, in tile units.
			readPos += 8;

			mapData = new byte[width][height];

			for( int loopy = 0; loopy < height; loopy++ ) {
				for( int loopx = 0; loopx < width; loopx++ ) {
					mapData[loopx][loopy] = readByte();
				}
			}

		}

		// sprite and path records ////////////////////
		if( ( flags & 0x40 ) == 0x40 ) {
			readSprites();
		}

	}

	/**
	 * This drops every table and the TileMapLoader's resources, so the getters fail after this.
	 */
	public void release() {

		strings = null;
		tileData = null;

		layerWidths = null;
		layerHeights = null;

		mapData = null;

		if( sprites != null ) {
			for( int loop = 0; loop < spriteCount; loop++ ) {
				if( sprites[loop] != null ) {
					sprites[loop] = null;
				}
			}
			sprites = null;
		}

		if( world != null ) {
			world.releaseResources();
			world = null;
		}

	}

	public short getTile( int layer, int xPos, int yPos ) {
		return tileData[layer][xPos][yPos];
	}

	public byte getCell( int xPos, int yPos ) {
		return mapData[xPos][yPos];
	}

	public void setCell( int xPos, int yPos, int value ) {
		mapData[xPos][yPos] = (byte) value;
	}

	// sprite and path records ////////////////////

	private void readSprites() {

		// Path-step records (id 5327) and sprite records share this count. The path tables are
		// therefore sized to the whole count and filled only up to pathIDX.
		spriteCount = readInt();

		short propType;
		int pathIDX = 0;

		String[] pathNames = new String[spriteCount];
		byte[] pathDirections = new byte[spriteCount];
		byte[] pathSteps = new byte[spriteCount];
		String[] nextPathNames = new String[spriteCount];
		sprites = new Sprite[spriteCount];

		String[] startPathNames = new String[spriteCount];

		short[] spriteIDs = new short[spriteCount];
		int spriteIDCount = 0;

		maxLayer = 0;
		spriteTotal = 0;

		for( int loop = 0; loop < spriteCount; loop++ ) {

			// read base chars
			short baseID = readShort();

			// movement record

			if( baseID == 5327 ) {

				// advance past X and Y coords
				readPos += 8;

				// direction of this path step
				pathDirections[pathIDX] = readByte();

				// past a couple unused bytes
				readPos += 3;

				// name of this path step
				pathNames[pathIDX] = readString();
				int properties = readInt();

				for( int loop2 = 0; loop2 < properties; loop2++ ) {

					// Only the step count and the next-step name are read; other values are
					// skipped by their type.
					short valueType = readShort();
					propType = readShort();

					switch( propType ) {

						case 2128: {
							// number of steps
							pathSteps[pathIDX] = readByte();
							break;
						}

						case 5421: {
							// name of the following path step
							nextPathNames[pathIDX] = readString();
							break;
						}

						default: {
							// BYTE, WORD, DWORD or TEXT
							readPos += valueType == 3 ? 32 : 1 << valueType;
							break;
						}

					}

				}

				pathIDX++;

			}

			else {
				/*
				 * go through each sprite, store X and Y posX, the animation Name spriteID, and the properties
				 * for how many exist.
				 */

				boolean dupID = false;
				int spriteIDLoop = 0;

				// collect each distinct sprite type once
				if( spriteIDCount == 0 ) {
					spriteIDs[spriteIDCount] = baseID;
					spriteIDCount++;
				}
				else {
					// spriteIDCount is at least 1 here, so the do-while checks every collected
					// type. Each distinct type goes to TileMapLoader once.
					do {
						if( baseID == spriteIDs[spriteIDLoop] ) {
							dupID = true;
						}
						spriteIDLoop++;
					}
					while( dupID == false && spriteIDLoop != spriteIDCount );

					// it's not already in the array. add.
					if( ! dupID ) {
						spriteIDs[spriteIDCount] = baseID;
						spriteIDCount++;
					}

				}

				// prepare the data for this sprite instance
				sprites[spriteTotal] = new Sprite( baseID );

				// pixel position
				sprites[spriteTotal].posX = readInt();
				sprites[spriteTotal].posY = readInt();

				// facing direction
				sprites[spriteTotal].direction = readByte();

				// 3 unused bytes
				readPos += 3;

				// name (unused for now)
				readPos += 32;

				// property count
				int properties = readInt();

				for( int loop2 = 0; loop2 < properties; loop2++ ) {

					// Each property is a value-type word, then a property id, then the value.
					short valueType = readShort();
					propType = readShort();

					switch( propType ) {

						case 961: {
							sprites[spriteTotal].layer = readByte();
							break;
						}

						case 1027: {
							sprites[spriteTotal].speed = readByte();
							break;
						}

						case 1077: {
							sprites[spriteTotal].tickCount = readByte();
							break;
						}

						case 4806: {
							// name of the path step this sprite starts on
							startPathNames[spriteTotal] = readString();
							break;
						}

						default: {
							// skip an unused value, sized by its type
							switch( valueType ) {

								case 0: {
									// BYTE
									readPos++;
									break;
								}

								case 1: {
									// WORD
									readPos += 2;
									break;
								}

								case 2: {
									// DWORD
									readPos += 4;
									break;
								}

								case 3: {
									// TEXT
									readPos += 32;
									break;
								}

							}
							break;
						}

					}

				}

				// maxLayer tracks the highest layer seen; the increment after the loop turns it
				// into a layer count.
				if( sprites[spriteTotal].layer > maxLayer ) {
					maxLayer = sprites[spriteTotal].layer;
				}

				if( baseID == 5224 ) {

					playerIndex = spriteTotal;
					// The player takes the name entry 8 past its facing direction. It is the only
					// sprite made active.
					sprites[spriteTotal].name = GameConstants.DIRECTION_NAMES[sprites[spriteTotal].direction + 8];
					sprites[spriteTotal].active = true;

				}

				else if( baseID == 3525 ) {

					exitIndex = spriteTotal;
					sprites[spriteTotal].name = GameConstants.DIRECTION_NAMES[4];
					sprites[spriteTotal].active = false;

				}

				else if( baseID != 9127
						&& baseID != 9317
						&& baseID != 6852
						&& ( baseID >= 5621 || baseID == 5073 ) ) {

					sprites[spriteTotal].name = GameConstants.DIRECTION_NAMES[sprites[spriteTotal].direction];
					sprites[spriteTotal].active = false;

				}

				else {
					sprites[spriteTotal].name = GameConstants.DIRECTION_NAMES[4];
					sprites[spriteTotal].active = false;
				}

				spriteTotal++;

			}

		}

		maxLayer++;
		// This is built only once all records are read, because it needs the full list of distinct
		// types. attachWorld then relies on each name set above.
		world = new TileMapLoader( spriteIDCount, spriteIDs );

		for( int spriteIndex = 0; spriteIndex < spriteTotal; spriteIndex++ ) {

			// look up the animation data for this sprite's type
			sprites[spriteIndex].attachWorld( world );

			// assemble the paths for this sprite
			if( sprites[spriteIndex].typeId >= 5621
					|| sprites[spriteIndex].typeId == 5073 ) {

				// path tracking initializations
				sprites[spriteIndex].pathLength = 0;
				// There is room for a (direction, count) pair per path step.
				sprites[spriteIndex].path = new int[pathIDX * 2];

				// find the path step the sprite starts on
				int currentPath;
				// Types that get a path must carry a starting-step name, and every linked step
				// name must exist, or these searches run past the tables.
				for( currentPath = 0; ! startPathNames[spriteIndex].equals( pathNames[currentPath] ); currentPath++ ) {
				}

				// place the step's direction and step count into the path list
				sprites[spriteIndex].path[sprites[spriteIndex].pathLength++] = pathDirections[currentPath];
				sprites[spriteIndex].path[sprites[spriteIndex].pathLength++] = pathSteps[currentPath];

				// follow the steps until the circuit leads back to the start
				while( ! startPathNames[spriteIndex].equals( nextPathNames[currentPath] ) ) {

					int nextPath;
					for( nextPath = 0; ! nextPathNames[currentPath].equals( pathNames[nextPath] ); nextPath++ ) {
					}

					// With links A to B to C, the loop stops once C's next name is the start A, so
					// path holds A, B, C in order.
					currentPath = nextPath;

					sprites[spriteIndex].path[sprites[spriteIndex].pathLength++] = pathDirections[currentPath];
					sprites[spriteIndex].path[sprites[spriteIndex].pathLength++] = pathSteps[currentPath];

				}
			}

		}

		// drop the temporary path tables
		pathNames = null;
		pathDirections = null;
		pathSteps = null;
		nextPathNames = null;
		startPathNames = null;

	}

}
