/*
 * Specialist runtime (ES5). Loaded last in the bundle; the native bridge calls
 * ivbDispatch(requestText) and sends back the JSON text it returns.
 *
 * Domain scripts register each module with registerSpecialistModule({...}):
 *   id               "^[a-z][a-z0-9_]{0,79}$", unique
 *   title            non-blank text; description optional
 *   sectors          industry ids, [] = every industry
 *   readPermissions  non-empty list, any one grants read access
 *   capability       subscription capability needed to write
 *   sensitive        optional, true for private (owner, Privacy Vault) modules
 *   actions          [{id, permissions: [...]}], ids unique
 *   describe(request, tools)  -> {title?, description?, actions, tables, notes?}
 *   execute(request, tools)   -> {state, result, effects?}
 *   validateHandoff(request, tools) -> true while the handoff can be billed (optional)
 *   listed(request, tools)    -> Boolean, optional; default: tenant industry is in sectors
 * The runtime fills id, schemaVersion, adapterVersion, kind, revision, sensitive, privacyMode
 * and the projected context of a descriptor. Handlers throw Error(message) to refuse.
 * tools: nextId() (from request.ids), now, today(), localDate(isoInstant), url(text).
 * Shared helpers: specialistText, specialistRand, specialistTable (below).
 */
function registerSpecialistModule(module) {
  var modules = registerSpecialistModule.modules || (registerSpecialistModule.modules = []);
  function fail(why) {
    throw new Error('Invalid specialist module ' + (module && module.id) + ': ' + why);
  }
  function strings(list) {
    if (Object.prototype.toString.call(list) !== '[object Array]') return false;
    for (var i = 0; i < list.length; i++) if (typeof list[i] !== 'string' || !list[i]) return false;
    return true;
  }
  if (!module || typeof module.id !== 'string' || !/^[a-z][a-z0-9_]{0,79}$/.test(module.id)) fail('id');
  for (var m = 0; m < modules.length; m++) if (modules[m].id === module.id) fail('duplicate id');
  if (typeof module.title !== 'string' || !/\S/.test(module.title)) fail('title');
  if (!strings(module.sectors)) fail('sectors');
  if (!strings(module.readPermissions) || !module.readPermissions.length) fail('readPermissions');
  if (typeof module.capability !== 'string' || !module.capability) fail('capability');
  if (typeof module.describe !== 'function' || typeof module.execute !== 'function') fail('handlers');
  if (Object.prototype.toString.call(module.actions) !== '[object Array]') fail('actions');
  var seen = {};
  for (var a = 0; a < module.actions.length; a++) {
    var action = module.actions[a];
    if (!action || typeof action.id !== 'string' || !/^[a-z][a-z0-9_]{0,79}$/.test(action.id) ||
        seen.hasOwnProperty(action.id) || !strings(action.permissions)) fail('action ' + a);
    seen[action.id] = true;
  }
  modules.push(module);
}

/* Helpers the domain scripts share. */

// Trimmed text of at most max characters, without control characters; refused when required and empty.
function specialistText(value, label, max, required) {
  var checked = typeof value === 'string' ? value.trim() : '';
  if (checked.length > max || /[\u0000-\u0008\u000b-\u001f]/.test(checked)) throw new Error(label + ' is invalid or too long');
  if (required && !checked) throw new Error(label + ' is required');
  return checked;
}

// Whole cents as rand text, e.g. R12.05.
function specialistRand(cents) {
  var rest = cents % 100;
  return 'R' + Math.floor(cents / 100) + '.' + (rest < 10 ? '0' : '') + rest;
}

// A descriptor table of the newest 500 rows, with the full count.
function specialistTable(title, columns, rows) {
  return { title: title, columns: columns, rows: rows.slice(-500), totalCount: rows.length, truncated: rows.length > 500 };
}

var ivbDispatch = (function () {
  var ADAPTER_VERSION = '2026.10.23-1';

  function modules() {
    return registerSpecialistModule.modules || [];
  }

  function find(id) {
    var list = modules();
    for (var i = 0; i < list.length; i++) if (list[i].id === id) return list[i];
    throw new Error('Unknown specialist workspace');
  }

  function own(object, key) {
    return object != null && Object.prototype.hasOwnProperty.call(object, key);
  }

  function tools(request) {
    var ids = request.ids || [];
    var next = 0;
    var context = request.context || {};
    function localDate(instant) {
      var millis = Date.parse(instant);
      var date = isNaN(millis) ? undefined : (request.localDates || {})[String(millis)];
      if (typeof date !== 'string') throw new Error('The local date of ' + instant + ' is unknown');
      return date;
    }
    return {
      now: context.now,
      nextId: function () {
        if (next >= ids.length) throw new Error('This action needs more new record ids');
        return ids[next++];
      },
      localDate: localDate,
      today: function () { return localDate(context.now); },
      url: function (text) {
        if (!own(request.urls, text)) {
          throw new Error('Use a public HTTPS documentation URL without credentials, query or fragment');
        }
        return request.urls[text];
      }
    };
  }

  function pick(source, keys) {
    var out = {};
    for (var i = 0; i < keys.length; i++) if (own(source, keys[i])) out[keys[i]] = source[keys[i]];
    return out;
  }

  function definition(module) {
    var actions = [];
    for (var i = 0; i < module.actions.length; i++) {
      actions.push({ id: module.actions[i].id, permissions: module.actions[i].permissions.slice() });
    }
    return {
      id: module.id,
      sectors: module.sectors.slice(),
      readPermissions: module.readPermissions.slice(),
      sensitive: module.sensitive === true,
      actions: actions,
      capability: module.capability
    };
  }

  function listed(module, request) {
    if (typeof module.listed === 'function') return module.listed(request, tools(request)) === true;
    var industry = ((request.context || {}).tenant || {}).industry;
    return !module.sectors.length || module.sectors.indexOf(industry) >= 0;
  }

  function describe(module, request) {
    var body = module.describe(request, tools(request));
    if (!body || typeof body !== 'object') throw new Error('The workspace gave no description');
    var context = request.context || {};
    var descriptor = {
      id: module.id,
      title: typeof body.title === 'string' ? body.title : module.title,
      description: typeof body.description === 'string' ? body.description : (module.description || null),
      schemaVersion: 1,
      adapterVersion: ADAPTER_VERSION,
      kind: 'ivb.native.specialist',
      sensitive: module.sensitive === true,
      revision: request.revision,
      context: {
        tenant: pick(context.tenant, ['tenant_id', 'branch_id', 'business_name', 'name']),
        actor: pick(context.actor, ['username', 'role', 'display'])
      },
      actions: body.actions || [],
      tables: body.tables || [],
      notes: body.notes || []
    };
    if (descriptor.sensitive) descriptor.privacyMode = 'LOCAL_ENCRYPTED';
    for (var i = 0; i < descriptor.actions.length; i++) {
      actionOf(module, descriptor.actions[i] && descriptor.actions[i].id);
    }
    return descriptor;
  }

  function actionOf(module, id) {
    for (var i = 0; i < module.actions.length; i++) if (module.actions[i].id === id) return module.actions[i];
    throw new Error('Unknown specialist action');
  }

  function execute(module, request) {
    actionOf(module, request.action);
    var answer = module.execute(request, tools(request));
    if (!answer || typeof answer.state !== 'object' || !answer.state ||
        typeof answer.result !== 'object' || !answer.result ||
        (own(answer, 'effects') && Object.prototype.toString.call(answer.effects) !== '[object Array]')) {
      throw new Error('The workspace action gave an incomplete answer');
    }
    return answer;
  }

  function route(request) {
    var list = modules();
    var i;
    var out = [];
    switch (request && request.method) {
      case 'metadata':
        for (i = 0; i < list.length; i++) out.push(definition(list[i]));
        return out;
      case 'list':
        for (i = 0; i < list.length; i++) {
          if (listed(list[i], request)) {
            out.push({ id: list[i].id, title: list[i].title, description: list[i].description || null });
          }
        }
        return out;
      case 'describe':
        return describe(find(request.module), request);
      case 'execute':
        return execute(find(request.module), request);
      case 'validateHandoff':
        var target = find(request.module);
        return typeof target.validateHandoff === 'function' &&
          target.validateHandoff(request, tools(request)) === true;
      default:
        throw new Error('Unknown specialist method');
    }
  }

  function message(error) {
    var text = error && typeof error.message === 'string' ? error.message : String(error);
    return text || 'Specialist action failed';
  }

  return function (text) {
    try {
      var value = route(JSON.parse(text));
      return JSON.stringify({ ok: true, value: value === undefined ? null : value });
    } catch (error) {
      return JSON.stringify({ ok: false, error: message(error) });
    }
  };
})();
