import javax.microedition.lcdui.Graphics;

public class Sprite {

	public int posX;
	public int posY;

	public byte layer;
	public byte direction;
	public byte state;
	public byte speed;

	public int[] path;
	public int pathLength;
	private byte pathIndex;
	private byte stepCount;		   // animation cycles completed in the current path step

	public byte tickCount;
	public short frameTicks;  // ticks per animation frame
	public int frameCount;     // frames in the current animation
	public int frame;          // frame being shown

	public short typeId;
	public byte flag;

	public String name;

	public boolean active;

	TileMapLoader tileMap;
	private int[] bounds;

	private int phase;
	private int animation;
	private int count;
	private int fileIndex;

	public Sprite(short typeId) {
		this.typeId = typeId;

		// pathIndex starts at 1, on the step count of the first (direction, count) pair in path.
		pathIndex = 1;
		stepCount = 0;
		tickCount = 0;
		frame = 0;
		state = 0;
		layer = 0;
		flag = 0;
		speed = 0;

		bounds = new int[4];
	}

	// the tile bank is initialized
	public void attachWorld( TileMapLoader tileMap ) {

		this.tileMap = tileMap;

		// This looks up the animation selected by name, so name must be set before this is called.
		fileIndex = tileMap.indexOfKey( typeId );
		animation = tileMap.indexOfAnimation( fileIndex, name );

		frameTicks = tileMap.getFrameTicks( fileIndex, animation );
		frameCount = tileMap.getFrameCount( fileIndex, animation );

	}

	public void setFrameName( String name ) {
		// The reserved-name check compares references, so only the array element itself skips the
		// reload, not an equal string. The name is stored either way.
		this.name = name;

		// The reserved name at index 13 leaves the current animation untouched.
		if( this.name == GameConstants.DIRECTION_NAMES[13] ) { return; }

		// When the name is changed, the animation is replayed.
		tickCount = -1;
		// tickCount of -1 becomes 0 on the next advance, so frame 0 is shown for a full
		// frameTicks.
		frame = 0;

		animation = tileMap.indexOfAnimation( fileIndex, this.name );
		frameTicks = tileMap.getFrameTicks( fileIndex, animation );
		frameCount = tileMap.getFrameCount( fileIndex, animation );

	}

	/**
	 * Returns the shared bounds array (x, y, w, h), which the next getBounds or getHitbox call
	 * overwrites. It is null when the frame has zero width or height.
	 */
	public int[] getBounds() {

		// this type uses a fixed 32x32 box centred on its position
		if( typeId == 3525 ) {

			bounds[0] = posX - 16;
			bounds[1] = posY - 16;
			bounds[2] = 32;
			bounds[3] = 32;

			return bounds;

		}

		bounds[0] = ( posX + tileMap.getSpriteX( fileIndex, animation, frame ) );
		bounds[1] = ( posY + tileMap.getSpriteY( fileIndex, animation, frame ) );
		bounds[2] = tileMap.getSpriteW( fileIndex, animation, frame );
		bounds[3] = tileMap.getSpriteH( fileIndex, animation, frame );

		if( bounds[2] == 0 || bounds[3] == 0 ) { return null; }

		return bounds;
	}

	/*
	 * collision rectangle of the current frame; some types use a fixed 32x32 box.
	 */
	public int[] getHitbox() {

		// Example: posX 100 and posY 60 give x 84, y 44, 32 by 32. Unlike getBounds, this never
		// returns null.
		if( typeId == 9127
				|| typeId == 3525
				|| typeId == 9317
				|| typeId == 3715 ) {

			bounds[0] = posX - 16;
			bounds[1] = posY - 16;
			bounds[2] = 32;
			bounds[3] = 32;
			return bounds;
		}

		bounds[0] = ( posX + tileMap.getPartX( fileIndex, animation, frame ) );
		bounds[1] = ( posY + tileMap.getPartY( fileIndex, animation, frame ) );
		bounds[2] = tileMap.getPartW( fileIndex, animation, frame );
		bounds[3] = tileMap.getPartH( fileIndex, animation, frame );

		return bounds;
	}

	public void paint( Graphics graphics, int offsetX, int offsetY ) {

		if( state < 0 ) { return; }

		tileMap.drawFrames( graphics, posX - offsetX, posY - offsetY, fileIndex, animation, frame );

	}

	/**
	 * Called once per tick: the sprite moves by speed pixels, then its animation steps on. Each
	 * finished animation cycle counts towards the current path step.
	 */
	public void advance() {

		// A sprite that has no route is not run at all.
		if( pathLength <= 0 ) { return; }

		// hidden sprites don't move.
		if( state < 0 ) { return; }

		// these types never move
		if( typeId == 3715 ||
			typeId == 3525 ) { return; }

		/*
		 * move along the current direction
		 */
		switch( direction ) {

			case 0: // up
				posY -= speed;
				break;

			case 1: // right
				posX += speed;
				break;

			case 2: // down
				posY += speed;
				break;

			case 3: // left
				posX -= speed;
				break;

		}

		//////////////////////////////////////////////////////////////
		// next sequence in the path? i.e. we hit our frame target, have to change dir
		//////////////////////////////////////////////////////////////

		// update our animation
		tickCount++;
		// frameTicks must be non-zero. tickCount is a byte, so frameTicks times frameCount must
		// stay below 128.
		frame = tickCount / frameTicks;

		if( frame >= frameCount ) {

			tickCount = 0;
			frame = 0;

			// one animation cycle finished; count it towards the current path step
			stepCount++;

			// path holds (direction, count) pairs, and pathIndex sits on a count here. Example:
			// with path {1,3,2,5}, after 3 cycles the direction becomes 2 and pathIndex becomes 3.
			// After 5 more cycles the index wraps to 0 and direction 1 comes back.
			if( stepCount == path[pathIndex] ) {
				stepCount = 0;

				pathIndex++;
				if( pathIndex == pathLength ) {
					pathIndex = 0;
				}

				direction = (byte)( path[pathIndex] );

				if( typeId == 6852
						|| typeId == 9317
						|| typeId == 9127 ) {
					// these types keep their animation when turning.

				}
				else {
					setFrameName( GameConstants.DIRECTION_NAMES[direction] );
				}

				// This moves from the direction entry to its step count.
				pathIndex++;
			}

		}

	}

}
