/*
 * Actor serves several roles: characters on a 16-pixel tile grid, short-lived effect and text
 * sprites, image frames, and also the Runnable behind one network request. Most state lives in the
 * short array attributes, read by slot number: 7/8 pixel position, 9 frame, 10 facing, 19/20 tile,
 * 21 busy state, 22 AI mode, 23 pending action, 24 step countdown and 28 team. For characters that
 * are not the player, update calls act, which picks seekTarget or chase; these call moveTowards,
 * which chooses an action that applyAction performs on the grid. requestLevel, requestUserData and
 * sendUpdatePacket build a packet and hand it to startRequest, which fills the static request
 * fields and starts a thread running run. run posts the packet, stores the reply and publishes
 * statusMessage only while its Actor is still activeRequest.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class Actor implements Runnable {

  /**
   * typeId -1 keeps render from drawing a health bar. attributes stays null here, so every factory
   * below allocates it before use.
   */
  public Actor()
  {
    frameY_offset = 0;
    typeId = -1;
    attackTarget = null;
  }

  /**
   * Chooses action o when the signed gap i is zero or negative, else p, then stores it as the
   * pending action and performs it at once. For example, with a target three rows above, i = -3
   * and o = 1, which applyAction treats as a step up.
   */
  private void setAction(int i, short o, short p) {
    if (i <= 0)
      attributes[23] = o;
    else
      attributes[23] = p;
    applyAction(attributes[23]);
  }

  /**
   * dx and dy are absolute tile distances to target. An adjacent enemy starts an attack wind-up. A
   * distant target, of either team, gets a step along one axis. An adjacent or same-tile target of
   * the same team falls to the last branch, a random step.
   */
  private void moveTowards(byte dx, byte dy, Actor target) {
    if (dx+dy <= 1 && target.attributes[28] != attributes[28]) {
      // Facing for the strike is derived from the tile deltas. Target below (dy=1, row+1) gives
      // 1-1 = 0. Target above gives 1+1 = 2. Target left (dx=1, col-1) gives 1-1+4 = 4. Target
      // right gives 1+1+4 = 6. These are the facings applyAction's attack cases use.
      attributes[10] = (short) (byte) (dy-target.attributes[20]+attributes[20]+dx+
			       target.attributes[19]-attributes[19]+dx*4);
      attributes[9] = attributes[10];
      // The wind-up lasts 8 plus a GameCanvas.roll result in act calls. The value -9 in slot 23
      // marks a pending strike for act.
      attributes[24] = (short) (8+GameCanvas.roll(4, (byte)2));
      attributes[23] = -9;
      attackTarget = target;
      return;
    }
    // This branch sees only targets out of reach, because the adjacent-enemy case has already
    // returned.
    if (dx+dy > 1 || target.attributes[28] != attributes[28]) {
      attackTarget = null;
      attributes[24] = 3;
      short startX = attributes[7];
      short startY = attributes[8];
      // A random offset from GameCanvas.roll shifts both the axis choice and the sign test, so
      // ties between axes are broken unpredictably.
      short jitter = (short) (GameCanvas.roll(2, (byte)1)-1);
      // The axis with the larger gap is tried first. If the pixel position did not change, that
      // step was blocked, and the other axis is tried.
      if (dx < dy+jitter) {
	setAction(target.attributes[20]-attributes[20]+jitter, (short) 1, (short) 2);
	if (startX != attributes[7]|| startY != attributes[8])
	  return;
	else
	  setAction(target.attributes[19]-attributes[19]+jitter, (short) 4, (short) 8);
      } else {
	setAction(target.attributes[19]-attributes[19]+jitter, (short) 4, (short) 8);
	if (startX != attributes[7]|| startY != attributes[8])
	  return;
	else
	  setAction(target.attributes[20]-attributes[20]+jitter, (short) 1, (short) 2);
      }
      return ;
    } else {
      // Builds k = 2^(n-1). For n = 3, k = 4, which applyAction walks as left. Codes 1, 2, 4 and 8
      // are its four walking directions.
      int k = 1;
      int n = GameCanvas.roll(4, (byte)1);
      for (int i1 = 1; i1 < n; i1++)
	k *= 2;
      applyAction(k);
      attributes[23] = (short) k;
      attributes[24] = 3;
      return;
    }
  }

  /**
   * Scans diamond rings of Manhattan radius 1 to i around this actor's tile, nearest ring first.
   * For each column offset i3, k2 = j - |i3| gives the row offset, so every checked cell is
   * exactly j away. For j = 1 the cells are (-1,0), (0,-1), (0,+1) and (1,0). The method returns
   * the first actor of a different team that is not on team 9, or null.
   */
  public Actor findTarget(int i)
  {
    for (int j = 1; j <= i; j++) {
      for (int i3 = -j; i3 <= j; i3++) {
	int k2 = j-Math.abs(i3);
	Actor candidate;
	candidate = GameCanvas.actorAt(attributes[19]+i3, (attributes[20]+k2));
	if (candidate != null && candidate.attributes[28] != attributes[28]&& candidate.attributes[28] != 9) {
	  return candidate;
	}
	candidate = GameCanvas.actorAt(attributes[19]+i3, (attributes[20]+(-k2)));
	if (candidate != null && candidate.attributes[28] != attributes[28]&& candidate.attributes[28] != 9)
	  return candidate;
      }

    }

    return null;
  }

  /**
   * Byte additions wrap, so the result is the sum modulo 256 as a signed byte. signPacket uses
   * this to make a packet sum to zero.
   */
  public static byte checksum(byte data[])
  {
    byte sum = 0;
    for (int i = 0; i < data.length; i++)
      sum += data[i];
    return sum;
  }

  /**
   * Allocates the 10-slot attribute array. Slot 0 = 1 marks the actor live for animate.
   */
  public static final Actor createBlank(int i, int j)
  {
    Actor actor = new Actor();
    actor.attributes = new short[10];
    actor.attributes[0] = 1;
    return actor;
  }

  /**
   * The copy shares the frames array by reference. remapFrames replaces the array rather than
   * editing it, so remapping a copy leaves the prototype intact.
   */
  public static final Actor copyActor(Actor actor)
  {
    Actor copy = new Actor();
    copy.attributes = new short[10];
    copy.attributes[0] = 1;
    copy.frames = actor.frames;
    copy.attributes[9] = actor.attributes[9];
    copy.attributes[7] = actor.attributes[7];
    copy.attributes[8] = actor.attributes[8];
    return copy;
  }

  /**
   * Loads the image resource "<s>.p", then slices it into frames using the table in "<s>.s".
   */
  public static final Actor loadActor(String s)throws Exception
  {
    Actor actor = new Actor();
    actor.attributes = new short[10];
    actor.attributes[0] = 1;
    actor.loadSprites(GameScreen.loadImage(s+".p"), s);
    return actor;
  }

  /**
   * Clones the prototype for this type, widens it to 29 slots and places it on tile (i, j) at
   * pixel (i*16, j*16). For example, tile (3, 5) lands at (48, 80). Only this factory adds the
   * actor to GameCanvas.actors, in the idle state 0.
   */
  public static Actor spawnCharacter(byte type, byte team, int i, int j)
  {
    Actor actor = copyActor(GameCanvas.characterSprites[type]);
    resizeAttributes(actor);
    actor.setFrame(0);
    actor.typeId = type;
    actor.attributes[21] = 0;
    actor.attributes[19] = (short)i;
    actor.attributes[20] = (short)j;
    actor.setPosition(i * 16, j * 16);
    GameCanvas.actors.addElement(actor);
    actor.typeId = type;
    actor.attributes[28] = team;
    return actor;
  }

  /**
   * Builds the same way as spawnCharacter, but the actor is neither registered in
   * GameCanvas.actors nor given a frame through setFrame. The caller must add it to the board.
   */
  public static Actor spawnNpc(byte type, byte team, byte frame, int i, int j)
  {
    Actor actor = copyActor(GameCanvas.npcSprite);
    resizeAttributes(actor);
    actor.typeId = type;
    actor.attributes[28] = team;
    actor.attributes[9] = frame;
    actor.attributes[19] = (short)i;
    actor.attributes[20] = (short)j;
    actor.setPosition(i * 16, j * 16);
    return actor;
  }

  /**
   * In state 0, each non-player actor acts at most once per 150 ms since its last action. State 1,
   * set by attacks and casts, ends after 300 ms. The frame is then reset to the facing value,
   * because facings 0, 2, 4 and 6 are also the first walking frame of each direction.
   */
  public void update()
  {
    switch (attributes[21])
    {
      case 0:
        if (this != GameCanvas.player)
          if (GameCanvas.gameTime - lastActionTime >= 150L)
            act();
        break;

      case 1:
        if (GameCanvas.gameTime - lastActionTime < 300L) break;
        attributes[21] = 0;
        attributes[9] = attributes[10];
        break;
    }
  }

  public void act()
  {
    // When the countdown has run out, either a pending strike lands or the AI mode in slot 22
    // picks the next decision.
    if (attributes[24] <= 0) {
      if (attributes[23] == -9) {
        attributes[23] = 9;
        // The strike fires only if an actor still occupies the target's recorded tile. Slot 23 is
        // set to 9 first, which applyAction ignores, so the strike is not repeated.
        if (attackTarget != null && GameCanvas.actorAt(((Actor) attackTarget).attributes[19], ((Actor) attackTarget).attributes[20]) != null)
          applyAction(5);
        attackTarget = null;
        return;
      }
      switch (attributes[22])
      {
        case 0:
          seekTarget();
          break;
        case 1:
          chase();
          break;
      }
    } else {
      // During a wind-up, the countdown is cleared if the target vanished or moved more than one
      // tile away, so the strike is dropped.
      attributes[24]--;
      if (attributes[23] == -9) {
        if (attackTarget == null || GameCanvas.actorAt(((Actor) attackTarget).attributes[19], ((Actor) attackTarget).attributes[20]) == null || Math.abs(((Actor) attackTarget).attributes[19] - attributes[19])+ Math.abs(((Actor) attackTarget).attributes[20] - attributes[20]) > 1) {
          attributes[24] = 0;
          attributes[23] = 9;
        }
        return;
      }
      short startX = attributes[7];
      short startY = attributes[8];
      applyAction(attributes[23]);
      // A move that changed nothing was blocked. Clearing the countdown forces a new decision on
      // the next act.
      if (startX == attributes[7] && startY == attributes[8] && attributes[23] != 9)
        attributes[24] = 0;
    }
  }

  /**
   * Looks up to 4 tiles away. With nobody found, it sometimes starts a 4-step wander in direction
   * 1 << (r-1), where r is a roll. For example, r = 3 gives 4, a walk left.
   */
  public void seekTarget()
  {
    Actor target = findTarget(4);
    if (target != null) {
      moveTowards((byte)Math.abs(target.attributes[19] - attributes[19]), (byte)Math.abs(target.attributes[20] - attributes[20]), target);
      return;
    }
    if (GameCanvas.roll(8, (byte)1) == 8) {
      attributes[24] = 4;
      attributes[23] = (short)(1 << GameCanvas.roll(4, (byte)1)-1);
    }
  }

  /**
   * Looks up to 3 tiles away and otherwise heads for the player, so this AI mode never idles.
   */
  public void chase()
  {
    Actor target = findTarget(3);
    if (target != null)
      moveTowards((byte)Math.abs(target.attributes[19] - attributes[19]), (byte)Math.abs(target.attributes[20] - attributes[20]), target);
    else
      moveTowards((byte)Math.abs(GameCanvas.player.attributes[19] - attributes[19]), (byte)Math.abs(GameCanvas.player.attributes[20] - attributes[20]), GameCanvas.player);
  }

  /**
   * Accepts only a reply that has the three magic bytes signPacket writes, a length field in bytes
   * 4-5 equal to the array length, and a byte sum of zero. null or anything shorter than the
   * 8-byte header fails.
   */
  public static boolean isValidPacket(byte packet[])
  {
    if (packet == null || packet.length < 8)
      return false;
    if (packet[0] != 83 || packet[1] != 87 || packet[2] != 75)
      return false;
    if (combineBytes(packet[4], packet[5]) != packet.length)
      return false;
    if (checksum(packet) != 0)
      return false;
    else
      return true;
  }

  public void render(Graphics g, int i, int j)
  {
    // The offsets come from resizeAttributes and centre the sprite in its cell.
    i += frameX_offset;
    j += frameY_offset;

    drawFrame(g, i, j);

    if (typeId != -1)
      drawHealthBar(g, i, j);
  }

  /**
   * Slot 2 selects the drawing kind. Kind 3 draws text at absolute coordinates, ignoring the
   * camera offset. Kind 5 draws text relative to it. Kind 4 draws a red dot that randomly flickers
   * between 1 and 2 pixels. Any other kind paints the current frame. For text kinds, slot 9 holds
   * the style rather than a frame index.
   */
  public void drawFrame(Graphics g, int i, int j)
  {
    if (attributes[2] == 3)
      GameCanvas.drawText(g, text, attributes[7], attributes[8], attributes[9]);
    else if (attributes[2] == 5)
      GameCanvas.drawText(g, text, attributes[7] + i, attributes[8] + j, attributes[9]);
    else if (attributes[2] == 4) {
      g.setColor(0xff0000);
      if (GameCanvas.roll(2, (byte)1) == 1)
        g.fillRect(attributes[7], attributes[8], 1, 1);
      else
        g.fillRect(attributes[7], attributes[8], 2, 2);
    } else {
      i += attributes[7];
      j += attributes[8];
      if (frames[attributes[9]] != null)
        frames[attributes[9]].paint(g, i, j);
    }
  }

  /**
   * typeId 2 tells run to install the reply as level data. The id is written big-endian into bytes
   * 9-10; for example, 300 becomes 1 and 44.
   */
  public static void requestLevel(int levelId)
  {
    Actor request = new Actor();
    request.typeId = 2;
    request.frameX_offset = (short)levelId;
    byte packet[] = new byte[11];
    packet[9] = (byte)(levelId / 256);
    packet[10] = (byte)(levelId % 256);
    startRequest(request, packet, "downlvl");
  }

  /**
   * typeId 1 tells run to save the reply as user data. The string's bytes, in the platform default
   * encoding, follow the 9-byte header.
   */
  public static void requestUserData(String password)
  {
    if (password == null)
      password = "null";
    Actor request = new Actor();
    request.typeId = 1;
    byte userBytes[] = password.getBytes();
    byte packet[] = new byte[9 + userBytes.length];
    System.arraycopy(userBytes, 0, packet, 9, userBytes.length);
    startRequest(request, packet, "downswk");
  }

  public void paint(Graphics g, int i, int j)
  {
    GameScreen.drawSprite(this, g, i, j);
  }

  /**
   * Called after a vertical step into the next row i. j is the side of its column's left edge the
   * actor sits on. If the tile on that side in row i does not have cost 1, the only cost
   * applyAction walks into, x moves 4 pixels back. For example, x = col*16 + 4 gives j = 1, and a
   * blocked tile there pulls x back to col*16.
   */
  public void slideX(int i)
  {
    int j = signum(attributes[7] - attributes[19] * 16);
    if (GameCanvas.tileCost(attributes[19] + j, i) != 1)
      attributes[7] += -4 * j;
  }

  /**
   * The vertical counterpart of slideX, used after a horizontal step into column i.
   */
  public void slideY(int i)
  {
    int j = signum(attributes[8] - attributes[20] * 16);
    if (GameCanvas.tileCost(i, attributes[20] + j) != 1)
      attributes[8]+= -4 * j;
  }

  /**
   * Reads in 256-byte chunks. It returns null as soon as the running total reaches 0x7a120 bytes,
   * instead of buffering more.
   */
  public static byte[] readAll(InputStream in)
    throws IOException
    {
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte buffer[] = new byte[256];
	    int total = 0;
	    int count;
	    while ((count = in.read(buffer)) != -1) 
	    {
	      total += count;
	      if (total >= 0x7a120)
	      {
	        return null;
	      }
	      out.write(buffer, 0, count);
	    }
	    byte result[] = out.toByteArray();
	    out.close();
	    return result;
    }

  private static HttpConnection openConnection(String s)
    throws IOException
    {
    return (HttpConnection) Connector.open(s);
    }

  /**
   * For an image or frame Actor, frameY_offset holds its height, as loadSprites shows. This
   * returns the height of the first non-null frame, or 0 when there are none.
   */
  public short getFrameHeight()
  {
    if (frames != null) 
    {
      for (int i = 0; i < frames.length; i++)
        if (frames[i] != null)
          return frames[i].frameY_offset;
      return 0;
    } else 
    {
      return 0;
    }
  }

  /**
   * high stays signed and low is made unsigned, so (1, -56) gives 256 + 200 = 456. This decodes
   * what signPacket and writeHeaderValue write with / 256 and % 256.
   */
  public static int combineBytes(byte high, byte low)
  {
    int j = low >= 0 ? low : 256 + low;
    return high * 256 + j;
  }

  public short getFrameWidth()
  {
    if (frames != null) 
    {
      for (int i = 0; i < frames.length; i++)
        if (frames[i] != null)
          return frames[i].frameX_offset;
      return 0;
    } else 
    {
      return 0;
    }
  }

  private static void startRequest(Actor request, byte packet[], String path)
  {
    // Replacing activeRequest makes any earlier request thread drop its result and message.
    // statusMessage stays null until the new thread publishes.
    activeRequest = request;
    statusMessage = null;
    levelDownloaded=false;
    awaitingResponse=true;
    packet[3] = 0;
    // The header value is written before signing, because the checksum byte has to cover every
    // other byte.
    writeHeaderValue(packet, 85);
    signPacket(packet);
    // The shared vector holds the packet at index 0 and the path suffix at index 1, and the
    // started thread reads both from it.
    requestData = new Vector(2, 1);
    requestData.addElement(packet);
    requestData.addElement(path);
    new Thread(request).start();
  }

  public void applyAction(int i)
  {
    // 9 is the no-op action. Any state other than 0 (idle) blocks every action, so a busy actor
    // cannot move or attack.
    if (i == 9 || attributes[21] != 0)
    {
      return;
    }
    // This timestamp drives both the 150 ms pacing in update and the walking animation phase
    // below.
    lastActionTime = GameCanvas.gameTime;
    // Codes 5 and 11 are a melee swing. Only 5 queues a hit cell. Both make the actor busy, choose
    // attack frames 8 to 11 by facing and spawn a drifting wave effect.
    if (i == 5 || 11 == i) 
    {
        GameScreen.playTrack(2, 1);
        if (i == 5) 
        {
            queueAttack(GameCanvas.pendingAttacks);
        }
        attributes[21] = 1;
        int j = -2;
        int k = -5;
        int i1 = 0;
        int j1 = 0;
        byte frameOrder[] = null;
        Actor effect = null;
        switch (attributes[10]) 
        {
        case 0: 
          frameOrder = (new byte[] { 0, 1});
          attributes[9] = 8;
          i1 = 2;
          j -= 4;
          break;

        case 2:
          frameOrder = (new byte[] { 2, 3});
          attributes[9] = 9;
          i1 = -2;
          j -= 4;
          k -= 15;
          break;

        case 4:
          frameOrder = (new byte[] { 6, 7});
          attributes[9] = 10;
          j1 = -2;
          j -= 6;
          k -= 14;
          break;

        case 6:
          frameOrder = (new byte[] { 4, 5});
          attributes[9] = 11;
          j1 = 2;
          j += 12;
          k -= 12;
          break;

        default:
          break;
        }
        if (this == GameCanvas.player)
        {
          // The effect moves j1 pixels horizontally and i1 vertically each tick. Facing down, for
          // example, gives i1 = 2, so the wave drifts downward and is spawned at (x-6, y-5).
          effect = createSubActor(GameCanvas.waveSprites[0], j1, i1, 1, 150,(byte)0);
        }
        else
        {
          effect = createSubActor(GameCanvas.waveSprites[1], j1, i1, 1, 150,(byte)0);
        }
        // Keeps only the two wave frames for this direction, so the effect cycles between them.
        effect.remapFrames(frameOrder);
        effect.setPosition(attributes[7] + j, attributes[8] + k);
        GameCanvas.effects.addElement(effect);
        return;
    }
    else 
    {
      // Code 12 fires one projectile from the tile in front at 4 pixels per step. Negative cell
      // coordinates are clamped to 0.
      if (i == 12)
      {
        byte cell[] = new byte[2];
        short col = attributes[19];
        short row = attributes[20];
        attributes[21] = 1;
        int dx = 0;
        int dy = 0;
        switch (attributes[10])
        {
          case 0:
            dy = 4;
            cell[0] = (byte)col;
            cell[1] = (byte)(row + 1);
            attributes[9] = 8;
            break;

          case 2:
            dy = -4;
            cell[0] = (byte)col;
            cell[1] = (byte)(row - 1);
            attributes[9] = 9;
            break;

          case 4:
            dx = -4;
            cell[0] = (byte)(col - 1);
            cell[1] = (byte)row;
            attributes[9] = 10;
            break;

          case 6:
            dx = 4;
            cell[0] = (byte)(col + 1);
            cell[1] = (byte)row;
            attributes[9] = 11;
            break;

          default:
            break;
        }
        for (int n = 0; n < cell.length; n++)
          if (cell[n] < 0)
            cell[n] = 0;
        // Projectiles start 8 pixels up and left of the cell's origin. For example, cell (3, 5)
        // gives pixel (40, 72).
        GameCanvas.spawnEffect(GameCanvas.redSparkSprites[1], cell[0] * 16 - 8, cell[1] * 16 - 8, dx, dy, 3, 50);
        return;
      }
      // Code 13 uses the same setup as 12 with a different sprite.
      if (i == 13)
      {
        byte cell[] = new byte[2];
        short col = attributes[19];
        short row = attributes[20];
        attributes[21] = 1;
        int dx = 0;
        int dy = 0;
        switch (attributes[10])
        {
          case 0:
            dy = 4;
            cell[0] = (byte)col;
            cell[1] = (byte)(row + 1);
            attributes[9] = 8;
            break;

          case 2:
            dy = -4;
            cell[0] = (byte)col;
            cell[1] = (byte)(row - 1);
            attributes[9] = 9;
            break;

          case 4:
            dx = -4;
            cell[0] = (byte)(col - 1);
            cell[1] = (byte)row;
            attributes[9] = 10;
            break;

          case 6:
            dx = 4;
            cell[0] = (byte)(col + 1);
            cell[1] = (byte)row;
            attributes[9] = 11;
            break;

          default:
            break;
        }
        for (int n = 0; n < cell.length; n++)
          if (cell[n] < 0)
            cell[n] = 0;
        // one projectile forward and one backward
        GameCanvas.spawnEffect(GameCanvas.redSparkSprites[2], cell[0] * 16 - 8, cell[1] * 16 - 8, dx, dy, 3, 50);
        GameCanvas.spawnEffect(GameCanvas.redSparkSprites[2], cell[0] * 16 - 8, cell[1] * 16 - 8, -dx, -dy, 3, 50);
        return;
      }
      // Code 14 uses the same setup with a third sprite.
      if (i == 14)
      {
        byte cell[] = new byte[2];
        short col = attributes[19];
        short row = attributes[20];
        attributes[21] = 1;
        int dx = 0;
        int dy = 0;
        switch (attributes[10])
        {
          case 0:
            dy = 4;
            cell[0] = (byte)col;
            cell[1] = (byte)(row + 1);
            attributes[9] = 8;
            break;

          case 2:
            dy = -4;
            cell[0] = (byte)col;
            cell[1] = (byte)(row - 1);
            attributes[9] = 9;
            break;

          case 4:
            dx = -4;
            cell[0] = (byte)(col - 1);
            cell[1] = (byte)row;
            attributes[9] = 10;
            break;

          case 6:
            dx = 4;
            cell[0] = (byte)(col + 1);
            cell[1] = (byte)row;
            attributes[9] = 11;
            break;

          default:
            break;
        }
        for (int n = 0; n < cell.length; n++)
          if (cell[n] < 0)
            cell[n] = 0;
        // three parallel projectiles, spread across the direction of travel
        GameCanvas.spawnEffect(GameCanvas.redSparkSprites[3], cell[0] * 16 - 8, cell[1] * 16 - 8, dx, dy, 3, 50);
        // dx == 0 means vertical travel, so the side shots are offset horizontally by one tile.
        // Otherwise they are offset vertically.
        if (dx == 0)
        {
          GameCanvas.spawnEffect(GameCanvas.redSparkSprites[3], cell[0] * 16 - 8 - 16, cell[1] * 16 - 8, dx, dy, 3, 50);
          GameCanvas.spawnEffect(GameCanvas.redSparkSprites[3], cell[0] * 16 - 8 + 16, cell[1] * 16 - 8, dx, dy, 3, 50);
        } else
        {
          GameCanvas.spawnEffect(GameCanvas.redSparkSprites[3], cell[0] * 16 - 8, cell[1] * 16 - 8 - 16, dx, dy, 3, 50);
          GameCanvas.spawnEffect(GameCanvas.redSparkSprites[3], cell[0] * 16 - 8, cell[1] * 16 - 8 + 16, dx, dy, 3, 50);
        }
        return;
      }
      // Walking codes: 1 is up, 2 down, 4 left and 8 right. The frame is the facing base plus
      // (lastActionTime / 50 % 4) / 2, which alternates between 0 and 1 every 100 ms. For example,
      // 1234 ms gives 24 % 4 = 0, so the base frame.
      int j = 0;
        switch (i)
        {
          case 1:
            attributes[10] = 2;
	        attributes[9] = (short)(2L + (lastActionTime / 50L % 4L) / 2L);
            // At or beyond the tile's aligned position, the next tile must have cost 1 before the
            // actor may enter it. Short of that point, the actor is still returning to alignment
            // and moves freely.
            if (attributes[8] - attributes[20] * 16 <= 0)
            {
              if (GameCanvas.tileCost(attributes[19], attributes[20] - 1) == 1)
              {
	            attributes[8] -= moveStep;
	            slideX(attributes[20] - 1);
              }
            } else
            {
	          attributes[8] -= moveStep;
            }
            break;

          case 2:
            attributes[10] = 0;
	        attributes[9] = (short)((lastActionTime / 50L % 4L) / 2L);
	        if (attributes[8] - attributes[20] * 16 >= 0)
            {
              if (GameCanvas.tileCost(attributes[19], attributes[20] + 1) == 1)
              {
	            attributes[8] += moveStep;
	            slideX(attributes[20] + 1);
	          }
            } else
            {
	          attributes[8] += moveStep;
            }
            break;

          case 4:
            attributes[10] = 4;
	        attributes[9] = (short)(4L + (lastActionTime / 50L % 4L) / 2L);
	        if (attributes[7] - attributes[19] * 16 <= 0)
            {
              if (GameCanvas.tileCost(attributes[19] - 1, attributes[20]) == 1)
              {
	            attributes[7] -= moveStep;
	            slideY(attributes[19] - 1);
              }
            } else
            {
	          attributes[7] -= moveStep;
            }
            break;

          case 8:
            attributes[10] = 6;
	        attributes[9] = (short)(6L + (lastActionTime / 50L % 4L) / 2L);
	        if (attributes[7] - attributes[19] * 16 >= 0)
            {
              if (GameCanvas.tileCost(attributes[19] + 1, attributes[20]) == 1)
              {
	            attributes[7] += moveStep;
	            slideY(attributes[19] + 1);
	          }
            } else
            {
	          attributes[7] += moveStep;
            }
            break;
        }
        // The tile is recomputed by rounding the pixel position; for example, x = 40 gives (40 +
        // 8) / 16 = 3. The board is told about the old and new tile before the fields change.
        short s = (short)((attributes[7] + 8) / 16);
        short s1 = (short)((attributes[8] + 8) / 16);
        if (attributes[19] != s || attributes[20] != s1)
        {
	      GameCanvas.moveActor(this, attributes[19], attributes[20], s, s1);
	      attributes[19] = s;
	      attributes[20] = s1;
        }
    }
  }

  /**
   * Each call counts as 50 ms of elapsed time. Kinds 3 to 5 just drift until they outlive their
   * duration. Other kinds also advance a frame each time the duration elapses. Kind 0 loses one
   * cycle each time it wraps to frame 0 and dies at zero. A cycle count of 0 is never decremented,
   * so such an effect loops until removed elsewhere.
   */
  public void animate()
  {
    if (attributes[0] == 1)
    {
      attributes[1] += 50;
      switch (attributes[2])
      {
        case 3:
        case 4:
        case 5:
          setPosition(attributes[7] + attributes[5], attributes[8] + attributes[6]);
          if (attributes[1] > attributes[4])
            attributes[0] = 0;
          break;

        default:
          setPosition(attributes[7] + attributes[5], attributes[8] + attributes[6]);
          if (attributes[1] < attributes[4])
            break;
          nextFrame();
          if (attributes[2] == 0 && attributes[9] == 0 && attributes[3] > 0)
          {
            attributes[3] -= 1;
            if (attributes[3] <= 0)
              attributes[0] = 0;
          }
          attributes[1] = 0;
          break;
      }
    }
  }

  /**
   * Wraps to frame 0 after the last frame. A text actor has no frames, so this must not run for
   * one.
   */
  public void nextFrame()
  {
    attributes[9] += 1;
    if (attributes[9] >= frames.length)
      attributes[9] = 0;
  }

  /**
   * The ".s" header gives the frame count, tile width and tile height. The image is cut into tiles
   * row by row. For example, a 64x32 image with 16x16 tiles gives 4 columns and 2 rows, and tile 5
   * is row 1, column 1. Each frame then reads a tile index and a transform, where 0 uses the tile
   * as is.
   */
  private void loadSprites(Actor image, String name)
    throws Exception
    {
    InputStream in = GameCanvas.dataStream(GameCanvas.readResource(name + ".s"));
    byte frameCount = (byte)in.read();
    byte tileWidth = (byte)in.read();
    byte tileHeight = (byte)in.read();
    int columns = image.frameX_offset / tileWidth;
    int rows = image.frameY_offset / tileHeight;
    Actor tiles[] = new Actor[(short)(columns * rows)];
    int index = 0;
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        tiles[index] = GameScreen.createFrame(image, column, row, tileWidth, tileHeight);
        index++;
      }

    }

    frames = new Actor[frameCount];
    for (int frame = 0; frame < frameCount; frame++) {
      int tile = in.read();
      int transform = in.read();
      if (transform == 0)
        frames[frame] = tiles[tile];
      else
        frames[frame] = GameScreen.getFrame(tiles[tile], transform);
    }

    in.close();
    }

  /**
   * With no source, a blank actor is made, unless kind is 2; then null is returned and the caller
   * must check for it.
   */
  public static Actor createSubActor(Actor source, int dx, int dy, int cycles, int duration, byte kind)
  {
    Actor actor = null;
    if (source != null) {
      actor = copyActor(source);
    } else 
    {
      if (kind != 2)
        actor = createBlank(16, 16);
    }
    if (actor != null) 
    {
      actor.attributes[2] = kind;
      actor.attributes[3] = (short) cycles;
      actor.attributes[4] = (short) duration;
      actor.attributes[5] = (short) dx;
      actor.attributes[6] = (short) dy;
    }
    return actor;
  }

  /**
   * Style 0 selects font 0 for measuring and any other value font 1. The style is stored in slot
   * 9, where drawFrame passes it to drawText.
   */
  public static Actor createText(String text, int dx, int dy, int cycles, int duration, byte kind, int style)
  {
    int width;
    if (style == 0)
      width = GameCanvas.textWidth((byte)0, text);
    else
      width = GameCanvas.textWidth((byte)1, text);
    Actor actor = createBlank(16, width);
    actor.attributes[2] = kind;
    actor.attributes[3] = (short) cycles;
    actor.attributes[4] = (short) duration;
    actor.attributes[5] = (short) dx;
    actor.attributes[6] = (short) dy;
    actor.text = text;
    actor.attributes[9] = (short) style;
    return actor;
  }

  public void run()
  {
    // The 500 ms wait lets a quickly repeated request replace this one. Each checkpoint against
    // activeRequest stops a superseded thread before it does more work.
    GameCanvas.sleep(500L);
    if (activeRequest != this)
      return;
    String message = "\u7F51\u7EDC\u5FD9,\u8BF7\u7A0D\u5019\u518D\u8BD5";
    try
    {
    // The gateway base address is resolved once and cached in a static field for all later
    // requests. It is taken from the wansaddr header or, failing that, from the trimmed response
    // body.
    if (wansAddress == null) 
    {
      HttpConnection connection = openConnection("http://gateway.example:7000/wans/resolve2?an=YOUR_APP_ID&mt=NK-40&pt=http");
      try 
      {
        connection.setRequestMethod("GET");
        int status = connection.getResponseCode();
        if (status == 200 || status == 302) 
        {
          InputStream in = null;
          wansAddress = connection.getHeaderField("wansaddr");
          if (wansAddress == null) 
          {
            in = connection.openInputStream();
            byte body[] = readAll(in);
            in.close();
            wansAddress = new String(body);
            wansAddress = wansAddress.trim();

          }
        }
      }
      finally 
      {
        connection.close();
      }
    }
    if (wansAddress == null) 
    {
      return;
    }
    if (activeRequest != this)
      return;
    // The request URL is the resolved base plus the path suffix chosen by the request type.
    HttpConnection postConnection = openConnection(wansAddress + requestData.elementAt(1));
    try 
    {
      postConnection.setRequestMethod("POST");
      OutputStream out = postConnection.openOutputStream();
      out.write((byte[])requestData.elementAt(0));
      out.close();
      InputStream responseIn;
      int status = postConnection.getResponseCode();
      if (status >= 200 && status < 300) 
      {
        
        responseIn = postConnection.openInputStream();
        byte response[] = readAll(responseIn);
        responseIn.close();
        if (!isValidPacket(response))
          return;
        if (activeRequest != this)
          return;
        // Clearing this flag first marks every later failure as a storage failure, which the outer
        // handler rolls back.
        awaitingResponse = false;
        // Byte 3 equal to 0 signals success. Other replies, and every reply to an update request
        // (typeId 0), carry a UTF-8 message after the 9-byte header that is shown to the user.
        if (response[3] == 0 && typeId != 0)

        {

          if (typeId == 1)
          {
            byte userData[] = new byte[response.length - 9];

            System.arraycopy(response, 9, userData, 0, userData.length);
            GameCanvas.writeRecord("saveuser", userData);
            message = "\u9EC4\u98DE\u9E3F\u6570\u636E\u4E0B\u8F7D\u6210\u529F,\u5B58\u76D8\u4FE1\u606F\u5DF2\u6E05\u9664";

          } else if (typeId == 2)
          {

            GameCanvas.installDownload("PIP_XYJ", response, 9);
            GameCanvas.loadShopItems();
            message = "\u6570\u636E\u4E0B\u8F7D\u6210\u529F";
            levelDownloaded = true;
          }
        }

        else
        {
          message = new String(response, 9, response.length - 9, "UTF-8");
        }
      } else
      {
        return;
      }
    }
    catch (Exception e)
    {
      // Once the reply is taken, a failure is in storing it: the handler below reports and undoes it.
      if (!awaitingResponse)
        throw e;
      return;
    }
    finally
    {
      postConnection.close();
    }
    return;

   }
   catch (Throwable throwable)
   {
   // Cleanup runs only if the reply had been accepted. A failed user save deletes its store. A
   // failed level install deletes the level, game and temporary stores, then recreates the level
   // store with a version record and a two-byte record before reloading the shop.
   if (!awaitingResponse)
    if (typeId == 1) {
      message = "\u5B89\u88C5\u609F\u7A7A\u6570\u636E\u51FA\u9519\uFF0C\u8BF7\u91CD\u8BD5";
      GameCanvas.deleteStore("saveuser");
    } else if (typeId == 2)
    {
      message = "\u5B89\u88C5\u5173\u5361\u51FA\u9519,\u5B58\u50A8\u7A7A\u95F4\u4E0D\u8DB3\u9700\u8981\u5220\u9664\u5176\u4ED6\u5E94\u7528,\u5982\u9700\u4E0B\u8F7D,\u6700\u597D\u9000\u51FA\u5220\u9664\u5176\u4ED6\u5E94\u7528\u518D\u8FDB\u5165\u672C\u6E38\u620F";
      GameCanvas.deleteStore("PIP_XYJ");
      GameCanvas.packageEntries = null;

      try
      {
        GameCanvas.deleteStore("savegame");
        GameCanvas.deleteStore("saveusertmp");
        RecordStore recordstore = RecordStore.openRecordStore("PIP_XYJ", true);
        try
          {
          byte record[] = { GameCanvas.downloadedVersion};
          recordstore.addRecord(record, 0, record.length);
      
          record = new byte[] { 0, 0};
          recordstore.addRecord(record, 0, record.length);
        } finally
        {
          recordstore.closeRecordStore();
        }
        GameCanvas.loadShopItems();
      }
      catch (Exception ignored)
      {
      }
    }
   } finally {
    // The result is published only if no newer request replaced this one, including during the 250
    // ms pause.
    if (activeRequest == this)
      GameCanvas.sleep(250L);
    if (activeRequest == this)
      statusMessage = message;
   }
  }

  /**
   * Appends two elements per attack: a 3-byte record with the column and row in front and a
   * constant 1, then the attacker. A consumer must read the vector in pairs. Negative coordinates
   * are clamped to 0.
   */
  public void queueAttack(Vector vector)
  {
    byte cell[] = new byte[3];
    switch (attributes[10]) {
      case 2:
        cell[0] = (byte)attributes[19];
        cell[1] = (byte)(attributes[20] - 1);
        break;

      case 6:
        cell[0] = (byte)(attributes[19] + 1);
        cell[1] = (byte)attributes[20];
        break;

      case 0:
        cell[0] = (byte)attributes[19];
        cell[1] = (byte)(attributes[20] + 1);
        break;

      case 4:
        cell[0] = (byte)(attributes[19] - 1);
        cell[1] = (byte)attributes[20];
        break;

      default:
        break;
    }
    cell[2] = 1;
    for (int i = 0; i < cell.length; i++) {
      if (cell[i] < 0)
        cell[i] = 0;
    }

    vector.addElement(cell);
    vector.addElement(this);
  }

  /**
   * Widens the array to 29 slots, keeping the earlier values. The draw offsets centre the sprite
   * horizontally in 21 pixels and align its bottom 5 pixels below a 29-pixel cell. For example, a
   * 16x24 sprite gives offsets 2 and 10.
   */
  public static void resizeAttributes(Actor actor)
  {
    short old[] = actor.attributes;
    actor.attributes = new short[29];
    System.arraycopy(old, 0, actor.attributes, 0, old.length);
    actor.frameX_offset = (byte)((21 - actor.getFrameWidth()) / 2);
    actor.frameY_offset = (byte)((29 - actor.getFrameHeight()) + 5);
  }

  // Header: "SWK" at 0..2, total length at 4..5; byte 8 makes all bytes sum to zero.
  public static void signPacket(byte packet[])
  {
    packet[0] = 83;
    packet[1] = 87;
    packet[2] = 75;
    packet[4] = (byte)(packet.length / 256);
    packet[5] = (byte)(packet.length % 256);
    packet[8] = 0;
    packet[8] = (byte)-checksum(packet);
  }

  /**
   * Builds a new array from indices into the old one. Duplicate indices are allowed, and an index
   * past the old length throws. The frame resets to 0.
   */
  public void remapFrames(byte order[])
  {
    Actor old[] = frames;
    frames = new Actor[order.length];
    for (int i = 0; i < order.length; i++)
      frames[i] = old[order[i]];

    attributes[9] = 0;
  }

  /**
   * Out-of-range requests are ignored and the current frame is kept.
   */
  public void setFrame(int i)
  {
    if (i < frames.length)
      attributes[9] = (byte)i;
  }

  /**
   * Writes a big-endian 16-bit value into bytes 6-7. It must run before signPacket.
   */
  public static void writeHeaderValue(byte packet[], int value)
  {
    packet[6] = (byte)(value / 256);
    packet[7] = (byte)(value % 256);
  }

  public void setPosition(int i, int j)
  {
    attributes[7] = (short)i;
    attributes[8] = (short)j;
  }

  public void drawHealthBar(Graphics g, int i, int j)
  {
    // Team 0 always shows bars, and other teams only while GameCanvas.tickCounter is positive. The
    // red fill is health * 20 / max, so 15 of 30 gives 10 pixels. The player also gets a blue bar
    // measured against playerStats[2].
    if (attributes[28] == 0 || GameCanvas.tickCounter > 0)
    {
      i += attributes[7];
      j += attributes[8];
      g.setColor(0xffffff);
      g.fillRect(i + 0, j - 6, 20, 2);
      g.setColor(0xff0000);
      g.fillRect(i + 0, j - 6, attributes[11] * 20/ attributes[12], 2);
      if (this == GameCanvas.player) 
      {
        g.setColor(0xffffff);
        g.fillRect(i + 0, j - 3, 20, 2);
        g.setColor(255);
        g.fillRect(i + 0, j - 3, attributes[13] * 20/ GameCanvas.playerStats[2], 2);
      }
      if (attributes[21] == 2)
        GameCanvas.drawText(g, "STOP", i, j - 9, 0);
    }
  }

  public static final int signum(int i)
  {
    if (i < 0)
      return -1;
    if (i > 0)
      return 1;
    else
      return 0;
  }

  /**
   * typeId 0 stores nothing. run only shows whatever message the reply carries.
   */
  public static void sendUpdatePacket(byte data[], int offset, int length)
  {
    Actor request = new Actor();
    request.typeId = 0;
    byte packet[] = new byte[9 + length];
    System.arraycopy(data, offset, packet, 9, length);
    startRequest(request, packet, "updateswk");
  }

  /**
   * Declared as Object but always cast to Actor where read.
   */
  public Object attackTarget;
  public String text;
  /**
   * Shared by all requests and all threads. It stays null until the first successful resolve.
   */
  public static String wansAddress = null;
  public static Vector requestData;
  /**
   * true from startRequest until a valid reply is accepted. run's error handlers use it to tell
   * network failures from storage failures.
   */
  public static boolean awaitingResponse=true;
  public Actor frames[];
  /**
   * For image and frame actors this holds the height, and frameX_offset holds the width. For
   * characters both hold drawing offsets.
   */
  public short frameY_offset;
  /**
   * Pixels moved per walking step. 4 divides the 16-pixel tile evenly.
   */
  public static byte moveStep = 4;
  public short frameX_offset = 0;
  public short typeId;
  public long lastActionTime;
  public short attributes[];
  /**
   * Only the thread whose Actor equals this field may publish a result.
   */
  public static Actor activeRequest;
  /**
   * null while a request is pending. Otherwise it holds the text to display for the last request.
   */
  public static String statusMessage = null;
  /**
   * Set only after a level reply has been installed.
   */
  public static boolean levelDownloaded=false;
}
