// Stand-in for the radio server that the app talks to, which can't be had here: REST under /api and
// Socket.IO (path /socket.io, also under the /radio and /radio-ia prefixes), all state in memory.
// It serves what the app emits and listens for. Not rebuilt: the song search and download, the
// speech synthesis and the AI that picks suggestions; every audio URL serves a generated WAV tone,
// and the mail that would carry a reset code is this process's output.
// Usage: node radio-server.js [port]   (port 0 = a free one; the first line printed is the URL)
// Environment: TTS_MS and MUSIC_MS set how long each phase of a track lasts (default 8000, 30000).
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const TTS_MS = Number(process.env.TTS_MS || 8000);
const MUSIC_MS = Number(process.env.MUSIC_MS || 30000);
const BLOCKED_WORDS = ['idiota', 'otario', 'merda', 'porra'];
const LEVELS = [
  [0, 'Ouvinte Novato', '🎧'], [3, 'Ouvinte Fiel', '🎵'], [6, 'DJ Amador', '🎚️'],
  [10, 'DJ Residente', '💿'], [20, 'Lenda da Rádio', '👑'],
];

let nextId = 1;
const users = [];            // {id, email, username, password, ..., requestCount, resetCode}
const tokens = new Map();    // token -> user id
const friendships = [];      // {id, requester_id, friend_id, status: 'pending' | 'accepted'}
const blocks = [];           // {id, blocker_id, blocked_id}
const notifications = [];    // {id, user_id, type, message, song_title, is_read, created_at, sender_username}
const history = [];          // {id, user_id, song_title, video_id, dedication_type, dedication_text, created_at, dedicated_to_username}
const dms = [];              // {id, senderId, receiverId, message, read}, in the order sent
const deletedConversations = new Map(); // "userId:partnerId" -> last message id when the user deleted it
const chatHistory = [];
const queue = [];
const stats = { peakListeners: 0, totalRequests: 0, songs: new Map(), requesters: new Map() };
let current = null;          // {item, phase, startedAt, durationMs}
let phaseTimer = null;
let duel = null;             // {song1, song2, votes1, votes2, voters: Set}
let appVersion = 'false,1.0';
const tuned = new Set();     // socket ids of listeners tuned in

const now = () => Date.now();
const findUser = (key) => users.find((u) => u.username.toLowerCase() === String(key || '').trim().toLowerCase()
  || u.email.toLowerCase() === String(key || '').trim().toLowerCase());
const userById = (id) => users.find((u) => u.id === Number(id));
const isBlocked = (a, b) => blocks.some((x) => (x.blocker_id === a && x.blocked_id === b) || (x.blocker_id === b && x.blocked_id === a));
const friendshipOf = (a, b) => friendships.find((f) => (f.requester_id === a && f.friend_id === b) || (f.requester_id === b && f.friend_id === a));

function level(user) {
  const [, title, badge] = LEVELS.filter(([min]) => user.requestCount >= min).pop();
  return { level: LEVELS.findIndex(([, t]) => t === title) + 1, levelTitle: title, badge };
}
function isNumberOne(user) {
  return user.requestCount > 0 && users.every((u) => u === user || u.requestCount < user.requestCount);
}
function publicUser(u) {
  const { id, email, username, avatar, bio, gender, musicalTastes, requestCount } = u;
  return { id, email, username, role: 'user', avatar, bio, gender, musicalTastes, requestCount, ...level(u), isNumberOne: isNumberOne(u) };
}

// === Sockets of a user ===
let io;
const socketsOf = (userId) => [...io.sockets.sockets.values()].filter((s) => s.data.userId === userId);
const emitTo = (userId, event, data) => socketsOf(userId).forEach((s) => s.emit(event, data));
const isOnline = (userId) => socketsOf(userId).length > 0;

function userData(user) {
  const friends = friendships.filter((f) => f.requester_id === user.id || f.friend_id === user.id).map((f) => {
    const other = userById(f.requester_id === user.id ? f.friend_id : f.requester_id);
    return {
      id: f.id, status: f.status, requester_id: f.requester_id, friend_id: f.friend_id,
      friend_username: other.username, friend_status: isOnline(other.id) ? 'online' : 'offline',
      friend_avatar: other.avatar, friend_bio: other.bio,
    };
  });
  const blocked = blocks.filter((b) => b.blocker_id === user.id)
    .map((b) => ({ id: b.id, blocked_id: b.blocked_id, blocked_username: userById(b.blocked_id).username }));
  return {
    friends, blocked,
    notifications: notifications.filter((n) => n.user_id === user.id).reverse(),
    history: history.filter((h) => h.user_id === user.id).reverse(),
    musicalTastes: user.musicalTastes, gender: user.gender, bannedUntil: null,
    ...level(user), requestCount: user.requestCount, isNumberOne: isNumberOne(user),
    unreadDmsCount: dms.filter((m) => m.receiverId === user.id && !m.read).length,
  };
}
const sendUserData = (...ids) => ids.forEach((id) => { const u = userById(id); if (u) emitTo(id, 'user_data', userData(u)); });

function notify(userId, sender, type, message, songTitle = null) {
  const n = {
    id: nextId++, user_id: userId, type, message, song_title: songTitle, is_read: 0,
    created_at: new Date().toISOString(), sender_username: sender,
  };
  notifications.push(n);
  emitTo(userId, 'new_notification', {
    id: n.id, userId, type, message, senderName: sender, songTitle, isRead: false, createdAt: n.created_at,
  });
}

// === Radio ===
function radioState() {
  if (!current) return { playing: false, phase: 'idle', item: null, elapsedMs: 0, totalDurationMs: 0 };
  return { playing: true, phase: current.phase, item: current.item, elapsedMs: now() - current.startedAt, totalDurationMs: current.durationMs };
}
function publicStats() {
  const top = (m, key) => [...m.entries()].sort((a, b) => b[1] - a[1]).slice(0, 5).map(([k, count]) => ({ [key]: k, count }));
  return { peakListeners: stats.peakListeners, totalRequests: stats.totalRequests, topSongs: top(stats.songs, 'title'), topRequesters: top(stats.requesters, 'name') };
}
function startPhase(phase, durationMs) {
  current.phase = phase;
  current.startedAt = now();
  current.durationMs = durationMs;
  io.emit('playing', radioState());
}
function playNext() {
  clearTimeout(phaseTimer);
  const item = queue.shift();
  io.emit('queue', queue);
  if (!item) {
    current = null;
    io.emit('idle');
    return;
  }
  current = { item };
  startPhase('tts', TTS_MS);
  phaseTimer = setTimeout(() => {
    startPhase('music', MUSIC_MS);
    phaseTimer = setTimeout(playNext, MUSIC_MS);
  }, TTS_MS);
}
function stopRadio() {
  clearTimeout(phaseTimer);
  current = null;
  queue.length = 0;
  tuned.clear();
  io.emit('radio_off');
  io.emit('queue', queue);
}

function requestSong(socket, user, data) {
  const title = String((data && data.song) || '').trim();
  if (!user) return socket.emit('toast_notification', { success: false, message: 'Faça login para pedir músicas.' });
  if (!title) return socket.emit('toast_notification', { success: false, message: 'Informe o nome da música.' });
  const target = data.dedicated_to != null ? userById(data.dedicated_to) : null;
  const id = nextId++;
  const item = {
    id, title, video_id: data.video_id || `v${id}`, dedicated_to: target ? target.id : null,
    dedication_type: data.dedicationType || 'padrao', dedication_text: data.dedication || '',
    ttsUrl: `/audio/tts/${id}.wav`, bgUrl: '/audio/beat.wav', audioUrl: `/audio/music/${id}.wav`, audioExt: 'wav',
    duration: Math.round(MUSIC_MS / 1000), ttsDuration: Math.round(TTS_MS / 1000), requestedBy: user.username,
  };
  queue.push(item);
  user.requestCount++;
  history.push({
    id, user_id: user.id, song_title: title, video_id: item.video_id, dedication_type: item.dedication_type,
    dedication_text: item.dedication_text, created_at: new Date().toISOString(), dedicated_to_username: target ? target.username : null,
  });
  stats.totalRequests++;
  stats.songs.set(title, (stats.songs.get(title) || 0) + 1);
  stats.requesters.set(user.username, (stats.requesters.get(user.username) || 0) + 1);
  io.emit('queue', queue);
  io.emit('public_stats', publicStats());
  socket.emit('toast_notification', { success: true, message: `"${title}" entrou na fila!` });
  if (target) notify(target.id, user.username, 'dedication', `${user.username} dedicou uma música para você!`, title);
  sendUserData(user.id);
  if (!current) playNext();
}

function suggestionsFor(user) {
  if (!user) return [];
  const tastes = new Set(user.musicalTastes.map((t) => t.toLowerCase()));
  const alike = users.filter((u) => u !== user && u.musicalTastes.some((t) => tastes.has(t.toLowerCase())));
  const mine = new Set(history.filter((h) => h.user_id === user.id).map((h) => h.song_title.toLowerCase()));
  const seen = new Set();
  return history.filter((h) => alike.some((u) => u.id === h.user_id) && !mine.has(h.song_title.toLowerCase()))
    .reverse()
    .filter((h) => !seen.has(h.song_title.toLowerCase()) && seen.add(h.song_title.toLowerCase()))
    .slice(0, 5)
    .map((h) => {
      const [artist, ...rest] = h.song_title.split(' - ');
      return rest.length ? { artist, title: rest.join(' - ') } : { artist: userById(h.user_id).username, title: h.song_title };
    });
}

const hasBlockedWord = (text) => BLOCKED_WORDS.some((w) => text.toLowerCase().split(/[^\p{L}\p{N}]+/u).includes(w));

function chat(socket, user, text) {
  const message = String(text || '').trim();
  if (!message) return;
  if (hasBlockedWord(message)) return socket.emit('chat_warn', { message: 'Mensagem bloqueada: linguagem imprópria.' });
  if (duel && (message === '1' || message === '2') && !duel.voters.has(user ? `u${user.id}` : socket.id)) {
    duel.voters.add(user ? `u${user.id}` : socket.id);
    duel[message === '1' ? 'votes1' : 'votes2']++;
    io.emit('duel_votes', { song1: duel.song1, song2: duel.song2, votes1: duel.votes1, votes2: duel.votes2 });
  }
  const msg = { username: user ? user.username : 'Ouvinte', message };
  chatHistory.push(msg);
  if (chatHistory.length > 50) chatHistory.shift();
  io.emit('chat_msg', msg);
}

function conversations(user) {
  const partners = new Map();
  for (const m of dms) {
    if (m.senderId !== user.id && m.receiverId !== user.id) continue;
    const partner = m.senderId === user.id ? m.receiverId : m.senderId;
    if (m.id <= (deletedConversations.get(`${user.id}:${partner}`) || 0)) continue;
    partners.set(partner, m);
  }
  return [...partners.entries()].reverse()
    .map(([partner, m]) => ({ userId: partner, username: userById(partner).username, lastMessage: m.message }));
}
const threadOf = (user, partner) => dms.filter((m) => ((m.senderId === user.id && m.receiverId === partner) || (m.senderId === partner && m.receiverId === user.id))
  && m.id > (deletedConversations.get(`${user.id}:${partner}`) || 0));

function onConnection(socket) {
  const user = userById(tokens.get(socket.handshake.auth && socket.handshake.auth.token));
  socket.data.userId = user ? user.id : null;
  const count = io.sockets.sockets.size;
  stats.peakListeners = Math.max(stats.peakListeners, count);
  io.emit('listeners_count', count);
  socket.emit('chat_history', chatHistory);
  socket.emit('queue', queue);
  socket.emit('public_stats', publicStats());
  if (user) {
    socket.emit('user_data', userData(user));
    if (socketsOf(user.id).length === 1) statusToFriends(user, 'online');
  }
  const needUser = (fn) => (...args) => { if (user) fn(...args); else socket.emit('social_error', 'Faça login primeiro.'); };
  const otherUser = (key, event = 'social_error') => {
    const other = typeof key === 'number' ? userById(key) : findUser(key);
    if (!other || other.id === user.id) socket.emit(event, 'Usuário não encontrado.');
    return other && other.id !== user.id ? other : null;
  };

  socket.on('request_sync', () => {
    if (current) socket.emit('playing', radioState()); else socket.emit('idle');
    socket.emit('queue', queue);
    socket.emit('listeners_count', io.sockets.sockets.size);
    socket.emit('public_stats', publicStats());
  });
  socket.on('user_sintonizado', () => { tuned.add(socket.id); if (current) socket.emit('playing', radioState()); });
  socket.on('radio_off', () => tuned.delete(socket.id));
  socket.on('request_song', (data) => requestSong(socket, user, data || {}));
  socket.on('send_chat_msg', (text) => chat(socket, user, text));
  socket.on('emoji_reaction', (emoji) => io.emit('emoji_reaction', String(emoji)));
  socket.on('get_suggestions', () => socket.emit('suggestions_list', suggestionsFor(user)));

  socket.on('add_friend', needUser((name) => {
    const other = otherUser(name);
    if (!other) return;
    if (isBlocked(user.id, other.id)) return socket.emit('social_error', 'Não é possível adicionar este usuário.');
    if (friendshipOf(user.id, other.id)) return socket.emit('social_error', 'Vocês já são amigos ou há um pedido pendente.');
    friendships.push({ id: nextId++, requester_id: user.id, friend_id: other.id, status: 'pending' });
    notify(other.id, user.username, 'friend_request', `${user.username} quer ser seu amigo!`);
    sendUserData(user.id, other.id);
  }));
  socket.on('accept_friend', needUser((friendId) => {
    const f = friendships.find((x) => x.requester_id === Number(friendId) && x.friend_id === user.id && x.status === 'pending');
    if (!f) return socket.emit('social_error', 'Pedido de amizade não encontrado.');
    f.status = 'accepted';
    notify(f.requester_id, user.username, 'friend_accepted', `${user.username} aceitou seu pedido de amizade!`);
    sendUserData(user.id, f.requester_id);
  }));
  socket.on('remove_friend', needUser((friendId) => {
    const f = friendshipOf(user.id, Number(friendId));
    if (!f) return socket.emit('social_error', 'Amizade não encontrada.');
    friendships.splice(friendships.indexOf(f), 1);
    sendUserData(user.id, Number(friendId));
  }));
  socket.on('block_user', needUser((name) => {
    const other = otherUser(name);
    if (!other) return;
    if (!blocks.some((b) => b.blocker_id === user.id && b.blocked_id === other.id)) {
      blocks.push({ id: nextId++, blocker_id: user.id, blocked_id: other.id });
    }
    const f = friendshipOf(user.id, other.id);
    if (f) friendships.splice(friendships.indexOf(f), 1);
    sendUserData(user.id, other.id);
  }));
  socket.on('unblock_user', needUser((userId) => {
    const i = blocks.findIndex((b) => b.blocker_id === user.id && b.blocked_id === Number(userId));
    if (i >= 0) blocks.splice(i, 1);
    sendUserData(user.id);
  }));
  socket.on('mark_notifications_read', needUser(() => {
    notifications.filter((n) => n.user_id === user.id).forEach((n) => { n.is_read = 1; });
    sendUserData(user.id);
  }));
  socket.on('update_profile', needUser((data) => {
    Object.assign(user, {
      bio: String(data.bio || ''), avatar: String(data.avatar || user.avatar), gender: data.gender || user.gender,
      musicalTastes: Array.isArray(data.musicalTastes) ? data.musicalTastes.map(String) : user.musicalTastes,
    });
    emitTo(user.id, 'user_data_updated', { bio: user.bio, avatar: user.avatar, gender: user.gender, musicalTastes: user.musicalTastes });
  }));
  socket.on('update_tastes', needUser((tastes) => {
    user.musicalTastes = Array.isArray(tastes) ? tastes.map(String) : [];
    emitTo(user.id, 'user_data_updated', { bio: user.bio, avatar: user.avatar, musicalTastes: user.musicalTastes });
  }));
  socket.on('get_user_profile', (data) => {
    const other = data && data.userId != null ? userById(data.userId) : findUser(data && data.username);
    if (!other) return socket.emit('social_error', 'Usuário não encontrado.');
    const { email, ...profile } = publicUser(other);
    socket.emit('user_profile_data', profile);
  });

  socket.on('get_active_conversations', needUser(() => socket.emit('active_conversations', conversations(user))));
  socket.on('get_dm_history', needUser((data) => {
    const partner = Number(data.targetUserId);
    socket.emit('dm_history', { targetUserId: partner, messages: threadOf(user, partner).map(dmPayload) });
  }));
  socket.on('send_dm', needUser((data) => {
    const other = otherUser(Number(data.receiverId), 'dm_error');
    const message = String(data.message || '').trim();
    if (!other || !message) return;
    if (isBlocked(user.id, other.id)) return socket.emit('dm_error', 'Não é possível enviar mensagens para este usuário.');
    const m = { id: nextId++, senderId: user.id, receiverId: other.id, message, read: false };
    dms.push(m);
    emitTo(user.id, 'dm_message', dmPayload(m));
    emitTo(other.id, 'dm_message', dmPayload(m));
    sendUserData(other.id);
  }));
  socket.on('mark_dms_read', needUser((data) => {
    dms.filter((m) => m.senderId === Number(data.senderId) && m.receiverId === user.id).forEach((m) => { m.read = true; });
    sendUserData(user.id);
  }));
  socket.on('delete_conversation', needUser((data) => {
    const partner = Number(data.targetUserId);
    deletedConversations.set(`${user.id}:${partner}`, nextId - 1);
    socket.emit('conversation_deleted', { targetUserId: partner });
  }));

  socket.on('disconnect', () => {
    tuned.delete(socket.id);
    io.emit('listeners_count', io.sockets.sockets.size);
    if (user && !isOnline(user.id)) statusToFriends(user, 'offline');
  });
}
const dmPayload = ({ senderId, receiverId, message }) => ({ senderId, receiverId, message });
function statusToFriends(user, status) {
  friendships.filter((f) => f.status === 'accepted' && (f.requester_id === user.id || f.friend_id === user.id))
    .forEach((f) => emitTo(f.requester_id === user.id ? f.friend_id : f.requester_id, 'user_status_change', { id: user.id, status }));
}

// === REST ===
const api = {
  'GET /api/radio-state': () => [200, radioState()],
  'GET /api/app-version': () => [200, appVersion],
  'POST /api/register': (b) => {
    const missing = ['email', 'username', 'password'].filter((k) => !String(b[k] || '').trim());
    if (missing.length) return [200, { success: false, error: `Preencha os campos: ${missing.join(', ')}.` }];
    if (findUser(b.username) || findUser(b.email)) return [200, { success: false, error: 'Usuário ou e-mail já cadastrado.' }];
    users.push({
      id: nextId++, email: b.email.trim(), username: b.username.trim(), password: b.password,
      musicalTastes: Array.isArray(b.musicalTastes) ? b.musicalTastes : [], gender: b.gender || 'outro',
      securityQuestion: b.securityQuestion || '', securityAnswer: String(b.securityAnswer || '').trim().toLowerCase(),
      avatar: '🎧', bio: '', requestCount: 0, resetCode: null,
    });
    return [200, { success: true, message: 'Cadastro realizado com sucesso! Faça login.' }];
  },
  'POST /api/login': (b) => {
    const user = findUser(b.username);
    if (!user || user.password !== b.password) return [200, { success: false, error: 'Usuário ou senha incorretos.' }];
    const token = crypto.randomBytes(24).toString('hex');
    tokens.set(token, user.id);
    return [200, { success: true, token, user: publicUser(user) }];
  },
  'POST /api/recover-question': (b) => {
    const user = findUser(b.email);
    if (!user || !user.securityQuestion) return [404, { error: 'E-mail ou usuário não encontrado.' }];
    return [200, { question: user.securityQuestion }];
  },
  'POST /api/recover-password': (b) => {
    const user = findUser(b.email);
    if (!user || !user.securityAnswer || String(b.securityAnswer || '').trim().toLowerCase() !== user.securityAnswer) {
      return [200, { success: false, error: 'Resposta de segurança incorreta.' }];
    }
    if (!String(b.newPassword || '')) return [200, { success: false, error: 'Informe a nova senha.' }];
    user.password = b.newPassword;
    return [200, { success: true, message: 'Senha redefinida com sucesso!' }];
  },
  'POST /api/forgot-password': (b) => {
    const user = findUser(b.email);
    if (!user) return [200, { success: false, error: 'E-mail ou usuário não encontrado.' }];
    user.resetCode = String(crypto.randomInt(100000, 1000000));
    console.log(`[mail stand-in] reset code for ${user.username}: ${user.resetCode}`);
    return [200, { success: true, message: 'Código enviado para o seu e-mail.' }];
  },
  'POST /api/reset-password': (b) => {
    const user = findUser(b.email);
    if (!user || !user.resetCode || b.code !== user.resetCode) return [200, { success: false, error: 'Código incorreto ou expirado.' }];
    if (!String(b.newPassword || '')) return [200, { success: false, error: 'Informe a nova senha.' }];
    user.password = b.newPassword;
    user.resetCode = null;
    return [200, { success: true, message: 'Senha redefinida com sucesso!' }];
  },
  // What only the operator starts.
  'POST /admin/radio-off': () => { stopRadio(); return [200, { success: true }]; },
  'POST /admin/app-download': (b) => { io.emit('show_app_download', { durationMs: Number(b.durationMs || 20000) }); return [200, { success: true }]; },
  'POST /admin/voiceover': (b) => {
    io.emit('voiceover_trigger', { url: b.url || '/audio/voiceover.wav', durationMs: Number(b.durationMs || 3000) });
    return [200, { success: true }];
  },
  'POST /admin/duel': (b) => {
    const durationMs = Number(b.durationMs || 30000);
    duel = { song1: b.song1, song2: b.song2, votes1: 0, votes2: 0, voters: new Set() };
    io.emit('duel_started', { song1: b.song1, song2: b.song2, durationMs });
    const thisDuel = duel;
    setTimeout(() => { if (duel === thisDuel) { duel = null; io.emit('duel_ended', { votes1: thisDuel.votes1, votes2: thisDuel.votes2 }); } }, durationMs);
    return [200, { success: true }];
  },
  'POST /admin/app-version': (b) => { appVersion = `${b.forced === true},${b.version}`; return [200, { success: true }]; },
};

// A mono 16-bit PCM WAV tone: what every audio URL serves in place of speech, music and beats.
function wav(ms, freq) {
  const rate = 8000;
  const samples = Math.round((rate * ms) / 1000);
  const buf = Buffer.alloc(44 + samples * 2);
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + samples * 2, 4); buf.write('WAVEfmt ', 8);
  buf.writeUInt32LE(16, 16); buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22); buf.writeUInt32LE(rate, 24);
  buf.writeUInt32LE(rate * 2, 28); buf.writeUInt16LE(2, 32); buf.writeUInt16LE(16, 34);
  buf.write('data', 36); buf.writeUInt32LE(samples * 2, 40);
  for (let i = 0; i < samples; i++) buf.writeInt16LE(Math.round(8000 * Math.sin((2 * Math.PI * freq * i) / rate)), 44 + i * 2);
  return buf;
}
const AUDIO = { tts: [TTS_MS, 440], music: [MUSIC_MS, 330], 'beat.wav': [2000, 110], 'voiceover.wav': [1500, 660] };
// The update package that api/download-apk hands out: a stand-in, not an installable app.
const UPDATE_PACKAGE = Buffer.concat([Buffer.from('PK\u0003\u0004radioia-update-stand-in'), crypto.randomBytes(96 * 1024)]);

function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const send = (status, body, type = 'application/json') => {
    const data = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
    res.writeHead(status, { 'Content-Type': type, 'Content-Length': data.length });
    res.end(data);
  };
  if (req.method === 'GET' && url.pathname.startsWith('/audio/')) {
    const part = url.pathname.split('/')[2];
    const [ms, freq] = AUDIO[part] || [1000, 220];
    return send(200, wav(ms, freq), 'audio/wav');
  }
  if (req.method === 'GET' && url.pathname === '/api/download-apk') {
    return send(200, UPDATE_PACKAGE, 'application/vnd.android.package-archive');
  }
  const route = api[`${req.method} ${url.pathname}`];
  if (!route) return send(404, { error: 'Não encontrado.' });
  let raw = '';
  req.on('data', (c) => { raw += c; });
  req.on('end', () => {
    let body = {};
    try { body = raw ? JSON.parse(raw) : {}; } catch (e) { return send(400, { error: 'JSON inválido.' }); }
    const [status, out] = route(body);
    send(status, out, typeof out === 'string' ? 'text/plain' : 'application/json');
  });
}

// The app puts the socket under /radio or /radio-ia when its server URL ends so, and REST calls
// under the same prefix: both are served as if at the root.
const stripPrefix = (req) => { req.url = req.url.replace(/^\/(radio-ia|radio)(?=\/)/, ''); };
const server = http.createServer();
io = new Server(server, { path: '/socket.io', cors: { origin: '*' } });
server.prependListener('request', stripPrefix);
server.prependListener('upgrade', stripPrefix);
server.on('request', (req, res) => { if (!req.url.startsWith('/socket.io')) handle(req, res); });
io.on('connection', onConnection);
server.listen(Number(process.argv[2] || 3000), '127.0.0.1', () => {
  console.log(`http://127.0.0.1:${server.address().port}`);
});
