// A stand-in replacement for the app's chat server, for tests and local runs: the PHP pages
// (login, images, profile pictures), the Socket.IO events and a GCM-like push queue, all in memory.
// Cause codes: a code names the app's string resource server_msg_<code in lower case>, e.g.
// "REPORTED" -> server_msg_reported. Login refusals are plain text, as the app shows them untranslated.
'use strict';
const fs = require('fs');
const http = require('http');
const https = require('https');
const { Server } = require('socket.io');

const members = [], chats = [], words = [], threads = [], images = [], reports = [], pushes = {};
const lastIds = {};
const newId = kind => (lastIds[kind] = (lastIds[kind] || 0) + 1);

// Word types (Word.java): notice, selection, profile picture.
const NOTI = 2, SELECTION = 3, PROFILE = 5;
const PLACEHOLDER_PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAIAAADYYG7QAAAAO0lEQVR42u3OMQ0AAAgDsP' +
  'kXwYsF5OGCcDSpgKZ6XomQkJCQkJCQkJCQkJCQkJCQkJCQkJCQkJCQ0J0FasLmAHCw/hgAAAAASUVORK5CYII=', 'base64');

const refuse = cause => { throw new Error(cause, { cause }); };
const need = found => found || refuse('REQUEST_NOT_AVAILABLE');
const member = id => members.find(m => m.id === Number(id));
const isReported = m => reports.some(r => r.reported === m.id);
// The sender: myMemberObj or memberObj of the request, as stored here.
const sender = a => need(member((a.myMemberObj || a.memberObj || {}).id));
// Chats and mail threads both pair member1_id with member2_id.
const has = (pair, id) => pair.member1_id === id || pair.member2_id === id;
const otherOf = (pair, id) => member(pair.member1_id === id ? pair.member2_id : pair.member1_id);
const myChat = (id, me) => need(chats.find(c => c.id === Number(id) && has(c, me.id)));
const liveChat = (id, me) => {
  const c = myChat(id, me);
  return c.start_date && !c.end_date ? c : refuse('REQUEST_NOT_AVAILABLE');
};
const myThread = (id, me) => need(threads.find(t => t.id === Number(id) && has(t, me.id)));
const remove = (list, item) => list.splice(list.indexOf(item), 1);

// Chat json (Chat.getSerialized keys); "deleted" stays here.
const chatJson = ({ deleted, ...json }) => json;

// A word is kept in its json form (Word.getSerialized keys). target_member_id 0 is for both
// members, otherwise the word is only for that member.
function addWord(chatId, memberId, type, msg, target = 0, imgId = 0) {
  const w = { id: newId('word'), chat_id: chatId, member_id: memberId, msg, target_member_id: target,
    img_id: imgId, reg_date: Date.now(), word_type: type };
  words.push(w);
  return w;
}
const wordsFor = (c, me) => words.filter(w => w.chat_id === c.id && [0, me.id].includes(w.target_member_id));

// Queues a push for the member's gcm id, every extra as a string as GCM delivers them.
function push(to, msgType, extras) {
  const p = { msgType };
  for (const [key, value] of Object.entries(extras))
    p[key] = typeof value === 'object' ? JSON.stringify(value) : String(value);
  (pushes[to.gcm_id] = pushes[to.gcm_id] || []).push(p);
}

// Appends a mail message (Message.getSerialized keys) and pushes it to the other member.
function addMessage(t, from, sent) {
  const m = { id: newId('message'), img_id: Number(sent.img_id) || 0, member_id: from.id, reg_date: Date.now(),
    member_msg_id: t.id, msg: String(sent.msg ?? ''), type: Number(sent.type) || 0 };
  t.msgs.push(m);
  const to = otherOf(t, from.id);
  push(to, 'res_msg_send', { msgObj: { ...m, other_gender: from.gender, other_id: from.id }, myMemberObj: to,
    otherGender: from.gender, otherId: from.id });
}

// ---- HTTP pages ----

const REPORTED_TEXT = '신고가 접수되어 이용이 제한된 회원입니다.';
const UNKNOWN_TEXT = '회원 정보가 없습니다. 다시 로그인해 주세요.';

function doLogin(a) {
  let m = members.find(x => x.fb_id === String(a.fbid));
  if (m && isReported(m)) return { success: false, cause: REPORTED_TEXT, isExit: true };
  if (!m) members.push(m = { id: newId('member'), fb_id: String(a.fbid), gender: 0, gcm_id: '', device_type: 0,
    country_code: '' });
  Object.assign(m, { gender: Number(a.gender) || 0, gcm_id: String(a.gcmid ?? ''), country_code: String(a.locale ?? '') });
  return { success: true, fb_id: m.fb_id, id: m.id, gcm_id: m.gcm_id };
}

function doFastLogin(a) {
  const m = members.find(x => x.fb_id === String(a.fbid));
  if (!m) return { success: false, cause: UNKNOWN_TEXT, isExit: true };
  if (isReported(m)) return { success: false, cause: REPORTED_TEXT, isExit: true };
  Object.assign(m, { gcm_id: String(a.gcmid ?? ''), device_type: Number(a.device) || 0 });
  if (a.locale) m.country_code = String(a.locale);
  return { success: true, cause: null, memberObj: m };
}

function handle(req, res) {
  const url = new URL(req.url, 'http://host');
  const q = url.searchParams, path = url.pathname;
  const send = (code, type, body) => { res.writeHead(code, { 'Content-Type': type }); res.end(body); };
  const json = body => send(200, 'application/json; charset=utf-8', JSON.stringify(body));
  try {
    // Logins are taken over TLS only.
    if (path === '/~app/do_login.php')
      return req.socket.encrypted ? json(doLogin(JSON.parse(q.get('json')))) : send(403, 'text/plain', 'TLS only');
    if (path === '/~user/do_fast_login.php') return json(doFastLogin(JSON.parse(q.get('json'))));
    if (path === '/upload_image.php' && req.method === 'POST') {
      const chunks = [];
      req.on('data', chunk => chunks.push(chunk));
      req.on('end', () => {
        const type = req.headers['content-type'] || 'image/png';
        const img = { id: newId('image'), type, data: Buffer.concat(chunks) };
        if (!img.data.length) return send(400, 'text/plain', 'empty image');
        images.push(img);
        json({ success: true, imgId: img.id, fileName: img.id + (type.includes('jp') ? '.jpg' : '.png') });
      });
      return;
    }
    if (path === '/get_image.php' || path === '/~app/get_image.php') {
      const img = images.find(i => i.id === Number(q.get('imgid')));
      return img ? send(200, img.type, img.data) : send(404, 'text/plain', 'no such image');
    }
    if (/^\/[^/]+\/picture$/.test(path)) return send(200, 'image/png', PLACEHOLDER_PNG);
    // How many Socket.IO clients are connected, so that a run can see a socket close.
    if (path === '/clients') return json({ count: io.engine.clientsCount });
    if (path === '/push') {
      const list = pushes[q.get('gcm_id')] || [];
      delete pushes[q.get('gcm_id')];
      return json({ pushes: list });
    }
    send(404, 'text/plain', 'not found');
  } catch (e) {
    send(400, 'text/plain', 'bad request');
  }
}

// ---- Socket.IO events: each answers the sender with the body it returns ----

const events = {
  req_req_chat_list(a) {
    const id = Number(a.memberPk);
    const list = chats.filter(c => !c.start_date && has(c, id));
    return { chatList: list.map(chatJson), serverTick: Date.now() };
  },

  req_act(a) {
    const me = sender(a), type = Number(a.match_type);
    if (!me.gcm_id) refuse('GCM_FAIL');
    // type 1 (cross) wants the other gender, type 0 (same) the same gender.
    const c = chats.find(c => !c.act_date && c.req_type === type && c.member1_id !== me.id
      && (member(c.member1_id).gender === me.gender) === (type === 0));
    if (c) {
      Object.assign(c, { member2_id: me.id, act_date: Date.now() });
      const owner = member(c.member1_id);
      push(owner, 'req_accept', { chatId: c.id, myMemberObj: owner, otherMemberObj: me });
    } else {
      chats.push({ id: newId('chat'), member1_id: me.id, member2_id: 0, req_type: type, req_date: Date.now(),
        act_date: null, start_date: null, end_date: null, deleted: [] });
    }
    return { success: true };
  },

  req_cancel_chat_req(a) {
    const c = need(chats.find(c => c.id === Number(a.chatId) && !c.start_date));
    if (c.act_date) refuse('CANCEL_CHAT_REQ');
    remove(chats, c);
    return { success: true };
  },

  // The owner (member1) accepts or denies the matched request; a denied one is dropped.
  req_chat(a) {
    const me = sender(a), c = myChat(a.chatId, me);
    if (!c.act_date || c.start_date || c.member1_id !== me.id) refuse('REQUEST_NOT_AVAILABLE');
    const accept = a.accept === true || a.accept === 'true', other = member(c.member2_id);
    if (accept) {
      c.start_date = Date.now();
      addWord(c.id, 0, NOTI, 'NEW_CHAT');
    } else {
      remove(chats, c);
    }
    for (const [to, from] of [[me, other], [other, me]])
      push(to, 'res_accept', { isAccept: accept, chatId: c.id, myMemberObj: to, otherMemberObj: from });
    return { success: true };
  },

  req_chat_list(a) {
    const me = sender(a);
    const list = chats.filter(c => c.start_date && has(c, me.id) && !c.deleted.includes(me.id))
      .sort((x, y) => y.start_date - x.start_date)
      .map(c => ({ ...chatJson(c), state: c.end_date ? 1 : 0, other_member: otherOf(c, me.id),
        last_word: wordsFor(c, me).pop() || null }));
    return { chatList: list, serverTick: Date.now() };
  },

  req_recent_word_list(a) {
    const me = sender(a), c = myChat(a.chatId, me);
    return { wordList: wordsFor(c, me).filter(w => w.id > (Number(a.maxWordId) || 0)) };
  },

  req_msg(a) {
    const me = sender(a), sent = a.wordObj || {}, c = liveChat(sent.chat_id, me), to = otherOf(c, me.id);
    const w = addWord(c.id, me.id, Number(sent.word_type), String(sent.msg ?? ''), 0, Number(sent.img_id) || 0);
    push(to, 'res_msg', { wordObj: w, myMemberObj: to, otherMemberObj: me, chatId: c.id });
    return { success: true, listIndex: a.listIndex, serverTick: w.reg_date };
  },

  req_ask_profile_img(a) {
    const me = sender(a), c = liveChat(a.chatId, me), to = otherOf(c, me.id);
    addWord(c.id, me.id, NOTI, 'REQ_PROFILE', me.id);
    const w = addWord(c.id, me.id, SELECTION, 'ASK_PROFILE', to.id);
    push(to, 'res_ask_profile_img', { wordObj: w, myMemberObj: to, otherMemberObj: me, chatId: c.id });
    return { success: true };
  },

  // The asked member answers the selection word wordId, which is then gone.
  req_profile_img(a) {
    const me = sender(a), c = liveChat(a.chatId, me), asker = otherOf(c, me.id);
    remove(words, need(words.find(w => w.id === Number(a.wordId) && w.chat_id === c.id
      && w.word_type === SELECTION && w.target_member_id === me.id)));
    const w = a.isAccept === true || a.isAccept === 'true'
      ? addWord(c.id, me.id, PROFILE, `http://graph.facebook.com/${me.fb_id}/picture`)
      : addWord(c.id, me.id, NOTI, 'DENY_PROFILE', asker.id);
    push(asker, 'res_msg', { wordObj: w, myMemberObj: asker, otherMemberObj: me, chatId: c.id });
    return { success: true };
  },

  req_chat_exit(a) {
    const me = sender(a), c = myChat(a.chatId, me);
    if (c.start_date && !c.end_date) {
      c.end_date = Date.now();
      const to = otherOf(c, me.id);
      const w = addWord(c.id, me.id, NOTI, '상대방이 대화방을 나갔습니다.', to.id);
      push(to, 'res_chat_exit', { chatId: c.id, wordObj: w, myMemberObj: to, otherMemberObj: me });
    }
    return { success: true, chatId: c.id };
  },

  req_chat_delete(a) {
    const me = sender(a);
    myChat(a.chatId, me).deleted.push(me.id);
    return { success: true };
  },

  req_report_chat(a) {
    const me = sender(a), c = myChat(a.chatId, me);
    reports.push({ reporter: me.id, reported: otherOf(c, me.id).id, chat_id: c.id });
    return { success: true };
  },

  req_msg_list(a) {
    const me = sender(a);
    const rows = threads.filter(t => has(t, me.id) && !t.deleted.includes(me.id)).map(t => {
      const last = t.msgs[t.msgs.length - 1], other = otherOf(t, me.id);
      return { id: t.id, other_gender: other.gender, other_id: other.id, last_msg_date: last.reg_date,
        last_msg: last.msg, last_msg_type: last.type, is_sent: last.member_id === me.id, msg_count: t.msgs.length };
    });
    return { serverTick: Date.now(), messageList: rows.sort((x, y) => y.last_msg_date - x.last_msg_date) };
  },

  req_msg_detail_list(a) {
    const me = sender(a), t = myThread(a.memberMsgId, me), other = otherOf(t, me.id);
    return { serverTick: Date.now(),
      msgList: t.msgs.map(m => ({ ...m, other_gender: other.gender, other_id: other.id })) };
  },

  req_msg_send(a) {
    const me = sender(a), t = myThread((a.msgObj || {}).member_msg_id, me);
    if (t.deleted.includes(otherOf(t, me.id).id)) refuse('MAIL_DENY');
    addMessage(t, me, a.msgObj);
    return { success: true };
  },

  // matchType 1 (cross) writes to the other gender, 0 (same) to the same gender.
  req_new_msg_send(a) {
    const me = sender(a), same = Number(a.matchType) === 0;
    const pool = members.filter(m => m.id !== me.id && (m.gender === me.gender) === same && !isReported(m));
    if (!pool.length) refuse('MAIL_CANNOT');
    const t = { id: newId('thread'), member1_id: me.id, member2_id: pool[Math.floor(Math.random() * pool.length)].id,
      msgs: [], deleted: [] };
    threads.push(t);
    addMessage(t, me, a.msgObj || {});
    return { success: true };
  },

  req_msg_delete(a) {
    const me = sender(a);
    myThread(a.memberMsgId, me).deleted.push(me.id);
    return { success: true };
  },

  req_report_msg(a) {
    const me = sender(a), t = myThread(a.memberMsgId, me);
    reports.push({ reporter: me.id, reported: otherOf(t, me.id).id, member_msg_id: t.id });
    return { success: true };
  },
};

function onEvent(socket, event, a) {
  if (!Object.hasOwn(events, event)) return;
  let body;
  try {
    body = events[event](a || {});
  } catch (e) {
    if (!e.cause) console.error(e);
    body = { success: false, cause: e.cause || 'REQUEST_NOT_AVAILABLE', listIndex: (a || {}).listIndex };
  }
  socket.emit(event === 'req_ask_profile_img' ? 'res_profile_img' : event.replace('req_', 'res_'), body);
}

// ---- Start ----

const env = process.env;
const ioServer = http.createServer();
const io = new Server(ioServer);
io.on('connection', socket => socket.onAny((event, a) => onEvent(socket, event, a)));
const servers = [[http.createServer(handle), env.HTTP_PORT || 80], [ioServer, env.IO_PORT || 4863]];
if (env.TLS_CERT && env.TLS_KEY) servers.push([https.createServer({ cert: fs.readFileSync(env.TLS_CERT),
  key: fs.readFileSync(env.TLS_KEY) }, handle), env.HTTPS_PORT || 443]);

// The pid file is written once every port listens, so it also tells that the server is ready.
Promise.all(servers.map(([server, port]) => new Promise(done => server.listen(Number(port), '::', done))))
  .then(() => env.PID_FILE && fs.writeFileSync(env.PID_FILE, String(process.pid)));
for (const signal of ['SIGTERM', 'SIGINT']) process.on(signal, () => process.exit(0));
