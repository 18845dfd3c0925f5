/*
 * A login and session state machine for one peer. It also turns contact operations into outgoing
 * packets. advanceState is called repeatedly and moves the shared state, progress, task and input
 * fields forward. There are two connect paths: one starts from a parsed server id (hasServerId)
 * and the other starts from loginParts. Once state reaches 8, each call drains incoming packets
 * and hands every reply to a handler chosen by its command. The level is stored in the upper 16
 * bits of mode only while serialising, through the packet constructor and open.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Session extends Peer
{
	public int lastIndex;
	public int selectedId;
	public int serverId;
	/**
	 * Result of Sender.connectionStatus() from state 1; state 2 reads it, and a value of 1 makes
	 * every call in state 8 or above require waiting peers.
	 */
	private int pendingStatus;
	/**
	 * When non-null in state 5 without a server id: [0] is decimal server id text, [1] is the
	 * LoadTask argument and [2] is decoded into the session key; state 0 and finish clear it.
	 */
	public String[] loginParts;
	/**
	 * Kept within 1..5, default 4; only getLevel changes it after construction, by applying
	 * pendingLevel.
	 */
	private int level;
	private int sequence;
	private int pendingLevel;
	/**
	 * Set in state 5 and sent in state 7, then nulled right after posting.
	 */
	private byte[] sessionKey;
	/**
	 * Staged per user id by storeOffset, storeLimit and storeFlag; copied onto contacts and
	 * emptied by applyStoredOverrides.
	 */
	private Hashtable offsetsByName;
	private Hashtable limitsByName;
	private Hashtable flagsByName;
	/**
	 * Set only by loadServerId and cleared in state 0; selects the server-id branch of states 1 to
	 * 5.
	 */
	private boolean hasServerId;

	public Session (final int protocol, final String name, final String password)
	{
		super (protocol, name, password);
		// -1 is the no-error value, the same one reset returns and mapErrorCode turns into 255.
		errorCode = -1;
		mode = 0;
		level = 4;
		ChannelEntry sessionChannel = new ChannelEntry (this, 0, FlagStore.text (1048));
		sessionChannel.primary = true;
		mainChannel = sessionChannel;
		offsetsByName = new Hashtable ();
		limitsByName = new Hashtable ();
		flagsByName = new Hashtable ();
	}

	public final int getKind ()
	{
		return 1;
	}

	public final int validate (final String name, final String value)
	{
		int rc = super.validate (name, value);
		if (rc != 0)
			return rc;
		return 0;
	}
	
	/**
	 * Restores a saved session; the base constructor reads mode with the level in its upper 16
	 * bits, e.g. 0x00030002 gives level 3 and mode 2. A level of 0 or above 5 falls back to 4. An
	 * entry count, that many entries and then the main channel entry follow, and must be read in
	 * that order.
	 */
	public Session (final Packet in)
	{
		super (in);
		level = mode >>> 16; if ((level <= 0) || (level > 5)) level = 4;
		mode &= 0xFFFF;
		int leases = in.readInt ();
		while (--leases >= 0)
			addEntry (new ChannelEntry (this, in));
		ChannelEntry sessionChannel = new ChannelEntry (this, in);
		sessionChannel.primary = true;
		mainChannel = sessionChannel;
		offsetsByName = new Hashtable ();
		limitsByName = new Hashtable ();
		flagsByName = new Hashtable ();
	}
	
	public final Peer open (Packet in, boolean accepted, boolean allowIndex)
	{
		// Packs the level into the upper bits only for the base call and strips it afterwards,
		// mirroring the packet constructor; level 4 with mode 2 gives 0x40002.
		mode = (mode & 0xFFFF) + (level << 16);
		super.open (in, accepted, allowIndex);
		mode &= 0xFFFF;
		return this;
	}

	/**
	 * The four request handles use ids -1 to -4, so they never collide with the main channel id 0
	 * or with ids from findFreeId.
	 */
	public final Handle createSessionRequest ()
	{
		return new ChannelEntry (this, -1, FlagStore.text (1049));
	}
	
	public final Handle createLoginRequest ()
	{
		return new ChannelEntry (this, -2, FlagStore.text (1051));
	}
	
	public final Handle createLogoutRequest ()
	{
		return new ChannelEntry (this, -3, FlagStore.text (1050));
	}
	
	public final Handle createPingRequest ()
	{
		return new ChannelEntry (this, -4, FlagStore.text (1052));
	}
	
	public final int validateCode (final int value)
	{
		final int rc = super.validateCode (value);
		if (rc != 0)
			return rc;
		return 0;
	}

	/**
	 * Protocol 0 gives 256; any other protocol n gives 268 + n, e.g. 3 gives 271.
	 */
	public final int getProtocolOffset ()
	{
		return (protocolNumber == 0) ? 256 : 256 + 12 + protocolNumber;
	}

	/**
	 * Zeroing pingInterval stops the ping check in advanceState; the -1 returned is stored by
	 * callers in errorCode.
	 */
	public final int reset ()
	{
		cancelRequests ();
		pingDeadline = 0L; pingInterval = 0L;
		clearBuffers ();
		replies.removeAllElements ();
		return (-1);
	}
	
	public final int mapErrorCode ()
	{
		// While connecting (state 1..99) the answer is always 265, whatever errorCode holds.
		if (state > 0 && state < 100)
			return 265;
		int off = getProtocolOffset ();
		switch (errorCode)
		{
			case -1:
				return 255;
			case 1:
				// Known codes OR a fixed high value with the offset, e.g. errorCode 2 with
				// protocol 0 gives 0xFB0000 | 256 = 0xFB0100; unlisted codes return the bare
				// offset.
				return 0xF90000 | off;
			case 2:
				return 0xFB0000 | off;
			case 4:
				return 0xFD0000 | off;
			case 16:
				return 0xFE0000 | off;
			case 32:
				return 0xFA0000 | off;
			case 256:
				return 0xFC0000 | off;
			case 8193:
				return 0x1050000 | off;
			case 12288:
				return 0x1010000 | off;
			case 16384:
				return 0x1020000 | off;
			case 20480:
				return 0x1030000 | off;
			case 24576:
				return 0x1040000 | off;
		}
		return off;
	}

	/**
	 * Only while connected: the packet in entry[0] is replaced by its boxed id and the entry is
	 * queued; otherwise nothing is queued and null is returned.
	 */
	public final Packet writeReply (Object tmp)
	{
		if (isConnected ())
		{
			Object [] entry = (Object[]) tmp;
			Packet in = (Packet) entry[0];
			entry[0] = Numbers.box (in.getId ());
			// Queued entries stay until reset empties replies.
			replies.addElement (tmp);
			return (in);
		}
		return (null);
	}

	/**
	 * Scans from the end, so if ids repeat, the last added entry wins; returns null when none
	 * matches.
	 */
	public final ChannelEntry findEntryById (final int id)
	{
		final Vector list = entries;
		int i = list.size ();
		while (--i >= 0)
		{
			ChannelEntry value = (ChannelEntry)entryAt (i);
			if (value.id == id)
				return (value);
		}
		return null;
	} // findEntryById

	public final int nextRequestId ()
	{
		// The mask keeps the value non-negative after overflow and the modulo keeps it in
		// 0..32767, e.g. requestId 32767 becomes 32768 and yields 0. States 1, 5 and 6 seed
		// requestId with fixed values.
		return (++requestId & 0x00ffffff) % 32768;
	}

	public final int nextSequence ()
	{
		return ++sequence;
	}

	/**
	 * Setting state 0 makes the next advanceState run the case 0 cleanup.
	 */
	final void failWith (final Throwable ex)
	{
		errorCode = reset ();
		Codec.logStringArg (this, ex.toString ());
		state = 0;
	}

	/**
	 * On success, state 1 starts the server-id path. If serverIdText does not parse, the ex
	 * argument is logged, not the parse error.
	 */
	public final void loadServerId (final Throwable ex)
	{
		try
		{
			serverId = Integer.parseInt (serverIdText);
			hasServerId = true;
			state = 1;
		}
		catch (final Throwable tmp)
		{
			failWith (ex);
			return;
		}
	} // loadServerId

	public final void advanceState ()
	{
		// Runs on every call while state is 0 or below, before the switch.
		if (state <= 0) { cancelRequests (); errorCode = -1; }
		switch (state)
		{
			case 0:
				{
					// The idle state: it clears buffered input and login data and stays at 0 until
					// loadServerId or other code changes state.
					input.clear ();
					if (loginParts != null) loginParts[0] = null;
					loginParts = null;
					progress = 0;
					Status.stateChanged = true;
					hasServerId = false;
					break;
				}
			// connect to server
			case 1:
				{
					Status.stateChanged = true;
					// Server-id path: seeds requestId, starts a LoadTask and waits in state 2.
					if (hasServerId)
					{
						progress = 20;
						requestId = 1292;
						task = new LoadTask (1180498);
						state = 2;
						Status.stateChanged = true;
						break;
					}
					progress = 10;
					pendingStatus = Sender.connectionStatus ();
					// Any status other than -1 moves on; -1 keeps state 1 so the status is queried
					// again on the next call.
					if (pendingStatus != -1)
					{
						state = 2;
						break;
					}
					if (pendingStatus == 1)
						state = 2;
					break;
				}
			case 2:
				{
					// Waits for the task to reach state 2 before reading packets in state 3.
					if (hasServerId)
					{
						if (task.getState () == 2)
						{ state = 3; progress = 30; Status.stateChanged = true; }
						break;
					}
					if (pendingStatus == 0) { state = 3; break; }
					Vector list = Queues.peers ();
					// Walks backwards so removing a peer that is neither connected nor connecting
					// does not skip an element; the break only leaves the loop.
					for (int i = Lists.size (list); --i >= 0;)
					{
						Peer peer = Peer.peerAt (list, i);
						if (peer.isConnected ())
						{ state = 3; break; }
						if (peer.isConnecting () == false)
							list.removeElementAt (i);
					}
					// With no peers left, logs and drops back to state 0; the list is still
					// scheduled.
					if (Lists.size (list) == 0)
					{
						Codec.logMessage (482);
						state = 0;
					}
					Builders.schedule (list);
					break;
				}
			case 3:
				{
					if (hasServerId)
					{
						// Non-hello packets are consumed and ignored; only a hello answers with
						// hello plus the server request.
						task.enqueue (input);
						Packet in;
						if ((in = input.nextPacket ()) == null)
							break;
						Status.stateChanged = true;
						progress = 40;
						Sender.logIncoming (this, in);
						if (Codec2.isHello (in))
						{
							post (Codec2.buildHello (this));
							post (Codec2.buildServerRequest (this, serverIdText));
							state = 4;
						}
						break;
					}
					// The path without a server id skips states 3 and 4 and goes straight to 5.
					Sink.start (this);
					progress = 20;
					state = 5;
					Status.stateChanged = true;
					break;
				}
			case 4:
				{
					// Reached only from the server-id path; any reply triggers the challenge
					// response.
					task.enqueue (input);
					Packet in;
					if ((in = input.nextPacket ()) == null) { break; }
					Status.stateChanged = true;
					progress = 50;
					Sender.logIncoming (this, in);
					if (Codec2.isReply (in))
					{
						post (Codec2.buildChallengeResponse (this, in));
						state = 5;
					}
					break;
				}
			case 5:
				{
					if (hasServerId)
					{
						task.enqueue (input);
						Packet in;
						if ((in = input.nextPacket ()) == null)
							break;
						progress = 70;
						Status.stateChanged = true;
						Sender.logIncoming (this, in);
						// An error packet disconnects; replies other than command 5891 are ignored
						// and the loop waits for the next packet.
						if (Codec2.isError (in))
						{
							failExpired ();
							break;
						}
						if (Codec2.isReply (in) == false)
							break;
						if (progress < 75)
						{ progress = 75; Status.stateChanged = true; }
						final int command = Guard.getCommand (in);
						if (command == 5891)
						{
							progress = 80;
							Status.stateChanged = true;
							
							Packet out = Codec2.payload (in);
							byte [] serverAddress = Codec2.getField (out, 5);
							sessionKey = Codec2.getField (out, 6);
							int status = Codec2.getStatus (out);
							
							cancelRequests ();

							// Field 5 (the LoadTask address) and field 6 (the key) must both be
							// present. Otherwise the status picks a failure, with pairs 4/5, 7/8,
							// 21/22 and 24/29 sharing one handler each; every branch disconnects
							// except retryLater.
							if (serverAddress == null || sessionKey == null)
							{
								switch (status)
								{
									case 1:
										failAuthRequired ();
										break;
									case 4:
									case 5:
										retryLater ();
										break;
									case 7:
									case 8:
										failBusy ();
										break;
									case 21:
									case 22:
										failInvalid ();
										break;
									case 24:
									case 29:
										failDenied ();
										break;
									default:
										failWithCode (status);
										break;
								}
								break;
							}

							requestId = 28180;
							task = new LoadTask (Codec.internOrNull (new String (serverAddress)));
							state = 6;
							break;
						}
						break;
					}
					// Waits here until loginParts is filled; [0] must be decimal text, because a
					// NumberFormatException from parseInt is not caught here.
					if (loginParts != null)
					{
						progress = 70;
						Status.stateChanged = true;
						requestId = 28179;
						Packet tmp = Codec2.decode (loginParts[2]);
						sessionKey = tmp.toBytes ();
						serverId = Integer.parseInt (loginParts[0]);
						task = new LoadTask (loginParts[1]);
						state = 6;
						loginParts = null;
					}
					break;
				}
			case 6:
				if (task.getState () == 2)
				{ state = 7; break; }
				// A task state of 0 or below resets without leaving state 6.
				if (task.getState () <= 0) { cancelRequests (); errorCode = reset (); }
				break;
			case 7:
				{
					task.enqueue (input);

					Packet in;
					if ((in = input.nextPacket ()) == null)
						break;
					Status.stateChanged = true;
					progress = 85;
					
					Sender.logIncoming (this, in);
					if (Codec2.isHello (in) == false)
						break;
					// The ping interval is 25000 ms when sandboxed and 60000 ms otherwise; the
					// deadline counts from now.
					pingInterval = EnvironmentCheck.isSandboxed () ? (1000 * (10 + 15)) : (1000 * (10 + 50));
					pingDeadline = System.currentTimeMillis () + pingInterval;
					startSession ();
					// The session key is posted once and then dropped.
					post (Codec2.buildKeyPacket (this, sessionKey));
					sessionKey = null;
					post (Guard.buildSettingsRequest (this));
					post (Guard.buildListRequest (this));
					post (Codec2.buildStatusRequest (this));
					
					if (FlagStore.flag (296))
						post (buildPingPacket ());
					post (UserRequests.buildUserRequest (this, Codec.internOrNull (Integer.toString (serverId))));
					// The state-8 block below runs in this same call.
					state = 8;
					break;
				}
			default:
				break;
		}

		// state 8 or upper here
		if (state >= 8)
		{
			task.enqueue (input);
			// With status 1, each call needs at least one waiting peer; if none is left, the
			// session resets and the call returns before reading packets.
			if (pendingStatus == 1)
			{
				Vector waiting = Queues.waitingPeers ();
				if ((Lists.size (waiting) != 0)) 
					Builders.schedule (waiting);
				else
				{
					cancelRequests ();
					errorCode = reset ();
					return;
				}
			}

			Packet in;

			// Drains every buffered packet in one call; each one is cleared after handling.
			while ((in = input.nextPacket ()) != null)
			{
				Sender.logIncoming (this, in);
				progress = 90;
				if (Codec2.isReply (in))
				{
					final int command = Guard.getCommand (in);
					// sid and flags come from the full packet, before in is replaced by its
					// payload.
					final int sid = in.getId ();
					final int flags = in.getShort (10);
					in = Codec2.payload (in);
					switch (command)
					{
						case 779:
							Guard.handleCommand779 (this, in);
							break;
						case 780:
							Guard.handleCommand780 (this, in);
							break;
						case 1031:
							AppActions.handleCommand1031 (this, in);
							break;
						case 1044:
							Guard.handleCommand1044 (this, in);
							break;
						case 271:
							Guard.handleCommand271 (this, in, sid);
							break;
						case 1025:
							Guard.handleCommand1025 (this, sid);
							break;
						case 1035:
							Guard.handleCommand1035 (this, in);
							break;
						case 1036:
							Guard.handleCommand1036 (this, in);
							break;
						case 4870:
							Guard.handleCommand4870 (this, in, sid, flags);
							break;
						case 4878:
							Guard.handleCommand4878 (this, in, sid);
							break;
						case 4885:
							Guard.handleCommand4885 (this, in);
							break;
						case 4889:
							Guard.handleCommand4889 (this, in);
							break;
						case 4891:
							Codec2.handleUpdate (this, in);
							break;
						case 4892:
							Guard.handleCommand4892 (this, in);
							break;
						case 5377:
							Guard.handleCommand5377 (this, in, sid);
							break;
						case 5379:
							Guard.handleCommand5379 (this, in, sid, flags);
							break;
						case 9475:
							AppActions.handleCommand9475 (this, in, sid, flags);
							break;
						case 259:
							Guard.handleKeepAlive (this);
							// Keep-alives are handled and answered at once with a reply packet.
							post (Builder.buildKeepAliveReply (this));
							break;
						case 287:
							Codec2.handleNotice (this, in);
							break;
						case 4872:
							readRecords (in);
							break;
						default:
							break;
					}
					Status.dataChanged = true;
				} else
				if (Codec2.isError (in))
				{
					Guard.handleError (this, in);
					Status.dataChanged = true;
				}
				in.clear ();
			}

			// A session holding an error code resets once its task reports state 0.
			if (errorCode != -1 && task != null && task.getState () == 0) { cancelRequests (); errorCode = reset (); }

			// ping requests
			if ((pingInterval > 0L && isConnected ()) && Guard.isExpired (pingDeadline))
			{
				send (Codec2.buildPing (this, 5));
			}
			return;
		}
	}

	/**
	 * Each failure helper logs its own message number, or the raw status for failWithCode, and
	 * then disconnects.
	 */
	private void failAuthRequired ()
	{
		Codec.logNumberArg (this, 462);
		disconnect ();
	}
	private void failBusy ()
	{
		Codec.logNumberArg (this, 463);
		disconnect ();
	}
	private void failInvalid ()
	{
		Codec.logNumberArg (this, 464);
		disconnect ();
	}
	private void failDenied ()
	{
		Codec.logNumberArg (this, 465);
		disconnect ();
	}
	private final void failWithCode (final int code)
	{
		Codec.logNumberSuffix (this, code);
		disconnect ();
	}
	private final void failExpired ()
	{
		Codec.logNumberArg (this, 466);
		disconnect ();
	}

	//-------------------------------------------------------------------------
		
	public final void sendMessage (final int flags, final long instance, final String text)
	{
		// Flags travel as decimal text, e.g. 5 becomes "5".
		sendText (Integer.toString (flags), instance, text);
	}
	
	public final void deliverMessage (final String usrid, final Packet in, final boolean arrived)
	{
		// Unknown ids and system contacts are ignored.
		final MailContact contact = (MailContact)findContact (usrid);
		if ((contact != null) && (contact.isSystem () == false))
			contact.update (in, arrived);
	}

	public final int applyOperation (final Target contact, final String text, final long cookie)
	{
		// A nonzero base result is returned without sending and without counting the link.
		int rc = super.applyOperation (contact, text, cookie);
		if (0 != rc) return rc;
		linkCount++;
		return send (Sender.buildMessage (this, (MailContact)contact, text, cookie));
	}
	
	public final int applyWithArgs (final Target contact, final Object [] args)
	{
		int rc = super.applyWithArgs (contact, args);
		if (0 != rc) return rc;
		return send (Codec2.buildText (this, (MailContact)contact, (String)args[0]));
	}

	public final int setProtocol (final int newValue)
	{
		// The level is only staged here: 256 stages 3, and any other value stages 4 when the
		// current level is 3. Staging already sends a level request while connected.
		if (newValue == 256) setPendingLevel (3);
		else
		if (level == 3) setPendingLevel (4);
		
		mode = newValue;
		if (isConnected ())
		{
			send (Builder.buildLevelRequest (this, selectedId));
			send (Codec2.buildProtocolRequest (this));
			// Connected returns the settings send result; connecting returns 499; otherwise it
			// returns validateCode(0).
			return send (Guard.buildSettingsRequest (this));
		}
		if (isConnecting ()) return (499);
		return (validateCode (0));
	}
	public final int applyDelete (final Target contact)
	{
		// Returns 303 when not connected; otherwise it stores the event lookup for the login under
		// key 1321 before the request.
		if (isConnected () == false) return 303;
		final MailContact target = (MailContact)contact;
		FlagStore.put (1321, Event.forPeer (this).lookup (target.login));
		return send (UserRequests.buildUserRequest (this, target.login));
	}
	public final int applyMove (final Target contact, final Handle source, final Handle destination)
	{
		// Each of these operations runs the base check, then sends a contact entry and the
		// specific request; the result is that of the last send.
		int rc = super.applyMove (contact, source, destination);
		if (0 != rc) return rc;
		send (Guard.buildContactEntry (this));
		return send (AppActions.buildMove (this, (MailContact)contact, source, destination));
	}
	public final int applyNamed (final Handle source, final String name)
	{
		int rc = super.applyNamed (source, name);
		if (rc != 0) return rc;
		return send (Codec2.buildEntryRename (this, (ChannelEntry)source, name));
	}
	
	public final int applyByName (final String name)
	{
		int rc = super.applyByName (name);
		if (rc != 0) return rc;
		send (Guard.buildContactEntry (this));
		return send (Codec2.buildEntryCreate (this, name));
	}
	
	public final int applyEntry (final Handle entry)
	{
		int rc = super.applyEntry (entry);
		if (0 != rc) return rc;
		send (Guard.buildContactEntry (this));
		return send (Codec2.buildEntryRequest (this, (ChannelEntry)entry));
	}
	
	public final int applyUpdate (final Target contact)
	{
		int rc = super.applyUpdate (contact);
		if (0 != rc) return rc;
			
		// System contacts are only removed locally and return 0. Otherwise an ignore, allow or
		// block packet goes out for each flag set, ahead of the update.
		if (((MailContact)contact).isSystem ()) { removeContact ((MailContact)contact); return 0; }
			
		if (((MailContact)contact).isIgnored ()) send (AppActions.buildIgnore (this, (MailContact)contact));
		if (((MailContact)contact).isAllowed ()) send (AppActions.buildAllow (this, (MailContact)contact));
		if (((MailContact)contact).isBlocked ()) send (AppActions.buildBlock (this, (MailContact)contact));

		return send (Codec2.buildContactUpdate (this, (MailContact)contact));
	}
	
	public final int applyInsert (final String ruid, final String phoneNum, final String nick, final Handle pidHandle, final boolean usage)
	{
		int rc = super.applyInsert (ruid, phoneNum, nick, pidHandle, usage);
		if (0 != rc) return rc;
		// Lookup and query are always sent; an existing non-system contact is just renamed,
		// otherwise a new contact is created under pidHandle.
		send (Builders.buildLookup (this, ruid));
		send (Builders.buildQuery (this, ruid));
		MailContact src;
		if ((src = (MailContact)findContact (ruid)) != null)
			if (src.isSystem () == false)
				return send (Builders.buildRename (this, src, nick));
		send (Guard.buildContactEntry (this));
		return send (Builders.buildContact (this, ruid, phoneNum, nick, (ChannelEntry)pidHandle, false));
	} // applyInsert
	
	public final Packet buildIndexPacket()
	{
		final Vector items = entries;
		final int size = items.size();
		Packet tmp = Builders.newPacket();
		// The header words depend on the entry count: with 3 entries they are 0, 1, 10, 200, 6,
		// followed by the three ids.
		tmp = tmp.writeByte(0).writeWord(0).writeWord(1).writeWord((size << 1) + 4).writeWord(100 + 100).writeWord(size << 1);
		for (int i = 0; i < size; i++)
		{
			ChannelEntry current = (ChannelEntry)entryAt(i);
			tmp.writeWord(current.id);
		}
		return (tmp);
	}
	
	public final int getSyncKind ()
	{
		// Modes 2, 4 and 16 map to 19, 5 and 17; other modes return their low 16 bits, e.g. 32
		// stays 32.
		switch (mode)
		{
			case 2 : return (19);
			case 4 : return (5);
			case 16 : return (17);
		}
		return mode & 0xFFFF;
	}

	public final int findFreeId ()
	{
		boolean taken;
		int i;
		// pick random ids until one is neither the selected id nor used by an entry or its contacts
		do
		{
			taken = false;
			// The mask gives 0..0x6fff, and the offset moves the range to 0x1000..0x7fff
			// (4096..32767).
			i = (Lists.random () & 0x00006fff) + 0x1000;
			if (i != selectedId)
			{
				Vector tmp = entries;
				for (int j = tmp.size (); --j >= 0;)
				{
					ChannelEntry handle = (ChannelEntry)tmp.elementAt (j);
					if (handle.id == i)
						taken = true;
					Vector members = handle.members;
					for (int k = members.size (); --k >= 0;)
					{
						if (((MailContact)members.elementAt (k)).matchesId (i))
							taken = true;
					}
				}
			}
			else
				taken = true;
		} while (taken);
		return (i);
	}

	public final int applyRemove (final Target contact)
	{
		// System contacts are refused with 314.
		if (((MailContact)contact).isSystem ()) return (314);
		return send (AppActions.buildIgnore (this, (MailContact)contact));
	}
	public final int applyAdd (final Target contact)
	{
		// Blocked but not allowed sends a block packet first; the allow packet is always sent.
		if (((MailContact)contact).isBlocked () == true)
			if (((MailContact)contact).isAllowed () == false)
				send (AppActions.buildBlock (this, (MailContact)contact));
		return send (AppActions.buildAllow (this, (MailContact)contact));
	}
	public final int applyReplace (final Target contact)
	{
		// Allowed and not blocked sends an allow packet first; the block packet is always sent.
		if (((MailContact)contact).isBlocked () == false)
			if (((MailContact)contact).isAllowed () == true)
				send (AppActions.buildAllow (this, (MailContact)contact));
		return send (AppActions.buildBlock (this, (MailContact)contact));
	}

	public final int finish ()
	{
		// Login parts are cleared even if the base finish then fails.
		if (loginParts != null) loginParts[0] = null;
		loginParts = null;

		int code;
		if ((code = super.finish ()) != 0)
			return (code);
		// The close packet is sent before requests are cancelled and buffers reset.
		send (Guard.buildClose (this));
		cancelRequests ();
		errorCode = reset ();
		
		return (0);
	} // finish

	public final int applyTable (final Object data)
	{
		return send (UserRequests.buildTable (this, (String []) data));
	}

	public final Target createEntry (final String usrid)
	{
		// The contact joins the main channel before the request goes out and is returned whatever
		// the send result.
		MailContact entry = new MailContact (this, -1, -1, usrid, usrid, true);
		mainChannel.addMember (entry);
		send (UserRequests.buildNewContact (this, usrid));
		return (entry);
	}

	public final void applyFromEvent (final Event in)
	{
		// Events whose key matches no contact are ignored.
		final Target target = (MailContact)contacts.get (in.getKey ());
		if (null != target)
			target.update (in.getValue ());
	}
	
	@Override
	public final void storeOffset (final String usrid, final int offset)
	{ offsetsByName.put (usrid, Numbers.box (offset)); }

	@Override
	public final void storeLimit (final String usrid, final int value)
	{ limitsByName.put (usrid, Numbers.box (value)); }

	@Override
	public final void storeFlag (final String usrid, final int value)
	{ flagsByName.put (usrid, Numbers.box (value)); }

	public final void applyStoredOverrides ()
	{
		final Hashtable itemsTable = contacts;
		final Enumeration elementsEnumeration = itemsTable.elements ();
		while (elementsEnumeration.hasMoreElements ())
		{
			MailContact contact = (MailContact)elementsEnumeration.nextElement ();
			Object object;
			
			// Each staged value found marks data dirty and is copied to the contact.
			if (null != (object = offsetsByName.get (contact.login)))
			{ Guard.markDirty (); contact.offset = (Integer)object; }
			
			if (null != (object = limitsByName.get (contact.login)))
			{ Guard.markDirty (); contact.limit = (Integer)object; }

			if (null != (object = flagsByName.get (contact.login)))
			{ Guard.markDirty (); contact.flag = (Integer)object; }
		}
		// All three tables are emptied, so values staged for ids without a contact are dropped.
		offsetsByName.clear ();
		limitsByName.clear ();
		flagsByName.clear ();
	}

	public final void dispatchCommand (final int command)
	{
		// Codes 0 to 4 select protocols 0, 32, 1, 2 and 256; any other code finishes the session.
		switch (command)
		{
			case 0: setProtocol (0); break;
			case 1: setProtocol (32); break;
			case 2: setProtocol (1); break;
			case 3: setProtocol (2); break;
			case 4: setProtocol (256); break;
			default: 
				finish (); 
				return;
		}
	}

	public final int getLevel ()
	{
		// A pending level is applied on read only if it is in 1..5; an out-of-range value is left
		// pending and not applied.
		if (pendingLevel > 0 && pendingLevel <= 5)
		{ level = pendingLevel; pendingLevel = 0; }
		return level;
	}
	public final int getBaseCode ()
	{ return 369 + level; }

	public final int setPendingLevel (final int what)
	{
		pendingLevel = what;
		if (isConnected ()) // if level changes while connected, post level request
		{
			send (Builder.buildLevelRequest (this, selectedId));
			// Returns 4 when a level request was sent, and 0 when it was only staged.
			return (4);
		}
		return (0);
	}

	@Override
	public final void resetState ()
	{
		super.resetState ();
		// The retry counter also goes back to 0 on every state reset.
		retryCount = 0;
	}

	@Override
	public final int getFeatureFlags ()
	{
		return 197448;
	}

	public final void handleResponse(final Packet in)
	{
		Packet tmp = Guard.buildResponse (this, in);
		// The send result is discarded.
		send (tmp);
	}
	
	private final Packet buildPingPacket() {
		return Guard.buildCommand(this, 0x00000302, Builders.newPacket().writeInt(328548));
	}

	private final void readRecords(final Packet packet)
	{
		// Any exception ends parsing silently; records already handled stay applied.
		try
		{
			// Each record is a name, three words and a length followed by typed fields; a field
			// costs its length plus 4 bytes of that length.
			while (packet.length > 0)
			{
				String nick = null;
				final String name = packet.readString();
				
				final int groupId = packet.readWord();
				final int itemId = packet.readWord();
				final int itemType = packet.readWord();
				
				int remaining = packet.readWord();
				
				while (remaining > 0)
				{
					final int type = packet.readWord();
					final int length = packet.getShort(0);

					if (type == 0x0131)
					{
						nick = packet.readString();
					}
					else
					{
						packet.skip(length + 2);
					}
					// A field of length 6 takes 10 bytes, so remaining goes from 20 to 10.
					remaining -= length + 4;
				}
				
				// Only records of type 0 with a name ending in the configured suffix are moved
				// into the entry with the matching id, replacing any contact of the same name.
				if ((itemType == 0) && name.endsWith (FlagStore.text (1180521)))
				{
					final ChannelEntry group = findEntryById(groupId);
					if (group != null) 
					{
						// The old contact of the same name is removed before the new one joins the
						// group with its parsed item id and nick.
						removeContact (findContact (name));
						group.addMember (new MailContact (this, itemId, groupId, name, nick, false));
					}
				}
			}
		} catch (final Throwable tmp) {}
	} // readRecords

	/**
	 * Returns the entries that are not hidden.
	 * 
	 * @return visible entries
	 */
	public final Vector getVisibleEntries ()
	{
		// The result is a new vector; the base vector is not changed.
		final Vector linkedItems = super.getVisibleEntries ();
		final Vector showedItems = Builders.newVector ();
		for (int i = 0; i < Lists.size (linkedItems); i++)
		{
			final ChannelEntry iterator = (ChannelEntry)linkedItems.elementAt (i);
			if (iterator.isHidden () == false)
				showedItems.addElement (iterator);
		}
		
		return (showedItems);
	}
}
