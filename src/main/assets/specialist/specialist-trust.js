// specialist-trust.js: module legal_trust, the private (owner only, Privacy Vault) legal practitioner's trust ledger.
// Each money movement and each new trust account is emitted as one legal_trust effect with its prepared payload
// {accounts, journal, payments, debtors, date, actor}, which NativeLocalSpecialistEffects.validateTrust checks and
// NativeLocalTrustBackup later replays against the movements kept in state.
(function () {
  var LEDGER = 'LEGAL_TRUST_V2';
  var KINDS = {
    receipt: 'RECEIPT', disburse: 'DISBURSEMENT', fee: 'EARNED_FEE', invest: 'INVESTMENT_TRANSFER',
    interest: 'INTEREST', remit_interest: 'FUND_REMITTANCE', reverse: 'REVERSAL'
  };
  var LABELS = {
    RECEIPT: 'Receipt', DISBURSEMENT: 'Disbursement', EARNED_FEE: 'Earned fee', INVESTMENT_TRANSFER: 'Investment transfer',
    INTEREST: 'Interest', FUND_REMITTANCE: 'Fund remittance', REVERSAL: 'Reversal'
  };
  var BANK_TYPES = [
    { value: '86(2)', label: 'Trust banking account (section 86(2))' },
    { value: '86(3)', label: 'Trust investment by the practice (section 86(3))' },
    { value: '86(4)', label: 'Investment on a client’s instruction (section 86(4))' }
  ];

  function text(value, label, max, required) {
    var checked = typeof value === 'string' ? value.trim() : '';
    if (checked.length > max || /[\u0000-\u0008\u000b-\u001f\ufeff]/.test(checked)) throw new Error(label + ' is invalid or too long');
    if (required && !checked) throw new Error(label + ' is required');
    return checked;
  }

  function cents(value, label) {
    var match = /^(0|[1-9][0-9]{0,9})(?:\.([0-9]{1,2}))?$/.exec(typeof value === 'string' ? value : '');
    var amount = match ? Number(match[1]) * 100 + Number(((match[2] || '') + '00').slice(0, 2)) : 0;
    if (!(amount > 0)) throw new Error(label + ' must be a positive rand amount with at most two decimals');
    return amount;
  }

  // Context amounts are decimal rand values.
  function fromRand(value) {
    return Math.round(Number(value) * 100);
  }

  function money(amount) {
    var size = Math.abs(amount);
    var rest = size % 100;
    return (amount < 0 ? '-' : '') + Math.floor(size / 100) + '.' + (rest < 10 ? '0' : '') + rest;
  }

  function rand(amount) {
    return 'R' + money(amount);
  }

  function find(list, id) {
    for (var i = 0; i < (list || []).length; i++) if (list[i].id === id) return list[i];
    return null;
  }

  function need(list, id, what) {
    var found = typeof id === 'string' && id ? find(list, id) : null;
    if (!found) throw new Error('Choose ' + what);
    return found;
  }

  // Holds carry the Johannesburg date of their instant (UTC+2 all year).
  function sastDate(instant) {
    return new Date(Date.parse(instant) + 7200000).toISOString().slice(0, 10);
  }

  function chartCodes(context) {
    var codes = {};
    var chart = context.chart || [];
    for (var i = 0; i < chart.length; i++) {
      var code = chart[i].account_code || chart[i].code;
      if (code) codes[code] = chart[i];
    }
    return codes;
  }

  function account(tenant, code, name, type, purpose) {
    return {
      id: 'COA:' + tenant.tenant_id + ':' + tenant.branch_id + ':' + code, tenant_id: tenant.tenant_id, branch_id: tenant.branch_id,
      account_code: code, code: code, account_name: name, name: name, type: type, account_type: type,
      trust_ledger: LEDGER, trust_purpose: purpose
    };
  }

  function trustCode(value, label, taken) {
    var code = text(value, label, 4, true);
    if (!/^[12][0-9]{3}$/.test(code)) throw new Error(label + ' must be four digits starting with 1 or 2');
    if (taken[code]) throw new Error(label + ' ' + code + ' is already in use');
    taken[code] = true;
    return code;
  }

  function prepared(accounts, journal, payments, debtors, date, actor) {
    return { accounts: accounts, journal: journal, payments: payments, debtors: debtors, date: date, actor: actor };
  }

  // Replays the movements day by day, as the backup check does: no bank, fund or client balance may be negative
  // at the end of any day, and open holds may not exceed the money finally held for their matter.
  function balances(state) {
    var movements = state.movements.slice().sort(function (a, b) { return a.date < b.date ? -1 : a.date > b.date ? 1 : 0; });
    var bank = {};
    var fund = {};
    var client = {};
    var key;
    for (var i = 0; i < movements.length; i++) {
      var movement = movements[i];
      for (key in movement.bank_deltas) bank[key] = (bank[key] || 0) + movement.bank_deltas[key];
      for (key in movement.fund_deltas) fund[key] = (fund[key] || 0) + movement.fund_deltas[key];
      for (var c = 0; c < movement.client_deltas.length; c++) {
        var delta = movement.client_deltas[c];
        key = delta.bank_id + '|' + delta.matter_id;
        client[key] = (client[key] || 0) + delta.cents;
      }
      if (i + 1 < movements.length && movements[i + 1].date === movement.date) continue;
      var all = [bank, fund, client];
      for (var a = 0; a < all.length; a++) {
        for (key in all[a]) {
          if (all[a][key] < 0) throw new Error('This entry would overdraw trust money held on ' + movement.date);
        }
      }
    }
    var matters = {};
    for (key in client) {
      var matter = key.slice(key.indexOf('|') + 1);
      matters[matter] = (matters[matter] || 0) + client[key];
    }
    for (var h = 0; h < state.holds.length; h++) {
      if (state.holds[h].released_at) continue;
      matters[state.holds[h].matter_id] = (matters[state.holds[h].matter_id] || 0) - state.holds[h].amount_cents;
      if (matters[state.holds[h].matter_id] < 0) throw new Error('This would leave less trust money than the holds on the matter');
    }
    return { bank: bank, fund: fund, client: client };
  }

  // Open balance of a posted customer account invoice: total less credit notes and allocated receipts.
  function invoices(context) {
    var out = [];
    var orders = context.orders || [];
    var payments = context.payments || [];
    for (var i = 0; i < orders.length; i++) {
      var order = orders[i];
      if (order.payment_method !== 'ACCOUNT' || !order.customer_id) continue;
      var open = order.total_cents;
      for (var p = 0; p < payments.length; p++) {
        var payment = payments[p];
        if (payment.type === 'REFUND' && payment.order_id === order.id) open += fromRand(payment.amount);
        if (payment.type !== 'DEBTOR_RECEIPT') continue;
        var allocations = payment.allocations || [];
        for (var a = 0; a < allocations.length; a++) {
          if (allocations[a].order_id === order.id) open -= fromRand(allocations[a].amount);
        }
      }
      out.push({ id: order.id, number: order.order_number || order.id, customer_id: order.customer_id, open: open });
    }
    return out;
  }

  function describe(request, tools) {
    var state = request.state;
    var context = request.context;
    var config = state.config;
    var notes = [
      'Private trust records stay encrypted on this device and open only for the owner with the Privacy Vault unlocked.',
      'Record each entry exactly as the trust bank statement shows it; its statement reference may be used once.',
      'Interest on a section 86(4) investment goes 5% to the Fidelity Fund and the rest to its client; other trust interest is due to the Fund.'
    ];
    if (!config) {
      return {
        actions: [{
          id: 'configure', label: 'Set up the trust ledger', fields: [
            { key: 'firm', label: 'Practice name', required: true, maxLength: 200 },
            { key: 'registration', label: 'Practice registration number', required: true, maxLength: 100 },
            { key: 'practitioner', label: 'Responsible practitioner', required: true, maxLength: 200 },
            { key: 'certificate', label: 'Fidelity Fund certificate number', required: true, maxLength: 100 },
            { key: 'review', label: 'Trust account reviewer or auditor', required: true, maxLength: 200 },
            { key: 'business_bank_code', label: 'Business bank account code', required: true, maxLength: 10, defaultValue: '1010', help: 'The practice’s own bank account in the chart, which receives earned fees.' },
            { key: 'control_code', label: 'Trust creditors control account code', required: true, maxLength: 4, help: 'A new code: four digits starting with 1 or 2.' },
            { key: 'fund_code', label: 'Fidelity Fund interest account code', required: true, maxLength: 4, help: 'A new code: four digits starting with 1 or 2.' },
            { key: 'acknowledged', label: 'I confirm these details match the practice’s registration and trust banking records', type: 'checkbox', required: true }
          ]
        }],
        tables: [],
        notes: notes
      };
    }
    var held = balances(state);
    var i;
    var bankOptions = [];
    var matterOptions = [];
    var invoiceOptions = [];
    var movementOptions = [];
    var holdOptions = [];
    var bankRows = [];
    var matterRows = [];
    var movementRows = [];
    var holdRows = [];
    var debtorOptions = [];
    var debtors = context.debtors || [];
    for (i = 0; i < debtors.length; i++) {
      if (debtors[i].active !== false) debtorOptions.push({ value: debtors[i].id, label: debtors[i].name });
    }
    for (i = 0; i < state.matters.length; i++) {
      var matter = state.matters[i];
      var funds = 0;
      var holding = 0;
      for (var key in held.client) if (key.slice(key.indexOf('|') + 1) === matter.id) funds += held.client[key];
      for (var h = 0; h < state.holds.length; h++) {
        if (state.holds[h].matter_id === matter.id && !state.holds[h].released_at) holding += state.holds[h].amount_cents;
      }
      matterOptions.push({ value: matter.id, label: matter.name + ' · ' + matter.debtor_name });
      matterRows.push({ id: matter.id, name: matter.name, client: matter.debtor_name, held: rand(funds), on_hold: rand(holding), available: rand(funds - holding) });
    }
    for (i = 0; i < state.banks.length; i++) {
      var bank = state.banks[i];
      var clients = 0;
      for (var k in held.client) if (k.indexOf(bank.id + '|') === 0) clients += held.client[k];
      var tied = find(state.matters, bank.matter_id);
      bankOptions.push({ value: bank.id, label: bank.name + ' · ' + bank.account_code });
      bankRows.push({
        id: bank.id, name: bank.name, account_code: bank.account_code, type: bank.type, matter: tied ? tied.name : null,
        balance: rand(held.bank[bank.id] || 0), clients: rand(clients), fund: rand(held.fund[bank.id] || 0)
      });
    }
    var open = invoices(context);
    for (i = 0; i < open.length; i++) {
      if (open[i].open <= 0) continue;
      var debtor = find(debtors, open[i].customer_id);
      invoiceOptions.push({ value: open[i].id, label: open[i].number + ' · ' + (debtor ? debtor.name : open[i].customer_id) + ' · ' + rand(open[i].open) + ' open' });
    }
    for (i = 0; i < state.movements.length; i++) {
      var movement = state.movements[i];
      var movementBank = find(state.banks, movement.bank_id);
      var movementMatter = find(state.matters, movement.matter_id);
      if (movement.kind !== 'REVERSAL' && !movement.reversed_by) {
        movementOptions.push({ value: movement.id, label: movement.date + ' · ' + LABELS[movement.kind] + ' · ' + rand(movement.amount_cents) + ' · ' + movement.evidence });
      }
      movementRows.push({
        id: movement.id, date: movement.date, kind: LABELS[movement.kind], amount: rand(movement.amount_cents),
        bank: movementBank ? movementBank.name : null, matter: movementMatter ? movementMatter.name : null, evidence: movement.evidence, by: movement.by,
        reversed: movement.kind !== 'REVERSAL' && !!movement.reversed_by
      });
    }
    for (i = 0; i < state.holds.length; i++) {
      var hold = state.holds[i];
      var holdMatter = find(state.matters, hold.matter_id);
      if (!hold.released_at) holdOptions.push({ value: hold.id, label: holdMatter.name + ' · ' + rand(hold.amount_cents) + ' · ' + hold.reason });
      holdRows.push({
        id: hold.id, date: hold.date, matter: holdMatter.name, amount: rand(hold.amount_cents), reason: hold.reason,
        released: hold.released_date, authority: hold.release_authority
      });
    }
    function entry(extra) {
      return extra.concat([
        { key: 'date', label: 'Bank statement date', type: 'date', required: true, defaultValue: tools.today() },
        { key: 'amount', label: 'Amount (R)', type: 'number', required: true, min: '0', step: '0.01' },
        { key: 'evidence', label: 'Bank statement reference', required: true, maxLength: 240 },
        { key: 'confirmed', label: 'The trust bank statement shows this entry', type: 'checkbox', required: true }
      ]);
    }
    var bankField = { key: 'bank_id', label: 'Trust bank account', type: 'select', required: true, options: bankOptions };
    var matterField = { key: 'matter_id', label: 'Matter', type: 'select', required: true, options: matterOptions };
    var actions = [
      { id: 'receipt', label: 'Record a trust receipt', fields: entry([bankField, matterField]) },
      { id: 'disburse', label: 'Record a trust payment', fields: entry([bankField, matterField]) },
      {
        id: 'fee', label: 'Transfer an earned fee', fields: entry([bankField, matterField,
          { key: 'order_id', label: 'Invoice settled', type: 'select', required: true, options: invoiceOptions }])
      },
      {
        id: 'invest', label: 'Move money between trust accounts', fields: entry([
          { key: 'bank_id', label: 'From trust bank account', type: 'select', required: true, options: bankOptions },
          { key: 'destination', label: 'To trust bank account', type: 'select', required: true, options: bankOptions },
          matterField])
      },
      { id: 'interest', label: 'Record trust interest', fields: entry([bankField]) },
      { id: 'remit_interest', label: 'Pay interest over to the Fidelity Fund', fields: entry([bankField]) },
      {
        id: 'reverse', label: 'Reverse a trust entry', fields: [
          { key: 'movement_id', label: 'Entry to reverse', type: 'select', required: true, options: movementOptions },
          { key: 'date', label: 'Bank statement date', type: 'date', required: true },
          { key: 'evidence', label: 'Bank statement reference', required: true, maxLength: 240 },
          { key: 'confirmed', label: 'The trust bank statement shows this reversal', type: 'checkbox', required: true }
        ]
      },
      {
        id: 'hold', label: 'Hold trust money', fields: [
          matterField,
          { key: 'amount', label: 'Amount (R)', type: 'number', required: true, min: '0', step: '0.01' },
          { key: 'reason', label: 'Reason', required: true, maxLength: 240 }
        ]
      },
      {
        id: 'release_hold', label: 'Release a hold', fields: [
          { key: 'hold_id', label: 'Hold', type: 'select', required: true, options: holdOptions },
          { key: 'authority', label: 'Release authorised by', required: true, maxLength: 240 }
        ]
      },
      {
        id: 'matter', label: 'Open a matter', fields: [
          { key: 'name', label: 'Matter', required: true, maxLength: 200 },
          { key: 'debtor_id', label: 'Client account', type: 'select', required: true, options: debtorOptions }
        ]
      },
      {
        id: 'bank', label: 'Add a trust bank account', fields: [
          { key: 'name', label: 'Bank account', required: true, maxLength: 120 },
          { key: 'account_code', label: 'New ledger account code', required: true, maxLength: 4, help: 'Four digits starting with 1 or 2, not yet in the chart.' },
          { key: 'type', label: 'Kind of trust account', type: 'select', required: true, options: BANK_TYPES },
          { key: 'matter_id', label: 'Client matter (section 86(4) only)', type: 'select', options: matterOptions }
        ]
      }
    ];
    return {
      description: config.firm + ' · ' + config.registration + ' · ' + config.practitioner,
      actions: actions,
      tables: [
        {
          title: 'Trust configuration',
          columns: [
            { key: 'firm', label: 'Practice' }, { key: 'registration', label: 'Registration' },
            { key: 'practitioner', label: 'Responsible practitioner' }, { key: 'certificate', label: 'Fidelity Fund certificate' },
            { key: 'review', label: 'Reviewer' }, { key: 'control_code', label: 'Control account' },
            { key: 'fund_code', label: 'Fund interest account' }, { key: 'business_bank_code', label: 'Business bank account' },
            { key: 'status', label: 'Status' }
          ],
          rows: [config]
        },
        specialistTable('Trust bank accounts', [
          { key: 'name', label: 'Account' }, { key: 'account_code', label: 'Code' }, { key: 'type', label: 'Section' },
          { key: 'matter', label: 'Client matter' }, { key: 'balance', label: 'Balance' }, { key: 'clients', label: 'Client money' },
          { key: 'fund', label: 'Interest due to the Fund' }
        ], bankRows),
        specialistTable('Matters', [
          { key: 'name', label: 'Matter' }, { key: 'client', label: 'Client' }, { key: 'held', label: 'Held in trust' },
          { key: 'on_hold', label: 'On hold' }, { key: 'available', label: 'Available' }
        ], matterRows),
        specialistTable('Trust entries', [
          { key: 'date', label: 'Date' }, { key: 'kind', label: 'Entry' }, { key: 'amount', label: 'Amount' },
          { key: 'bank', label: 'Trust bank' }, { key: 'matter', label: 'Matter' }, { key: 'evidence', label: 'Statement reference' },
          { key: 'by', label: 'Recorded by' }, { key: 'reversed', label: 'Reversed' }
        ], movementRows),
        specialistTable('Holds', [
          { key: 'date', label: 'Date' }, { key: 'matter', label: 'Matter' }, { key: 'amount', label: 'Amount' },
          { key: 'reason', label: 'Reason' }, { key: 'released', label: 'Released' }, { key: 'authority', label: 'Released by authority of' }
        ], holdRows)
      ],
      notes: notes
    };
  }

  function configure(request) {
    var state = request.state;
    var input = request.input || {};
    var context = request.context;
    var tenant = context.tenant;
    if (state.config) throw new Error('The trust ledger is already set up');
    if (input.acknowledged !== true) throw new Error('Confirm the practice and trust banking details');
    var config = {
      firm: text(input.firm, 'Practice name', 200, true),
      registration: text(input.registration, 'Registration number', 100, true),
      practitioner: text(input.practitioner, 'Responsible practitioner', 200, true),
      certificate: text(input.certificate, 'Fidelity Fund certificate', 100, true),
      review: text(input.review, 'Trust account reviewer', 200, true),
      business_bank_code: text(input.business_bank_code, 'Business bank account code', 10, true)
    };
    var chart = chartCodes(context);
    var taken = {};
    for (var code in chart) taken[code] = true;
    if (!chart[config.business_bank_code] || chart[config.business_bank_code].trust_ledger) {
      throw new Error('Choose the practice’s own bank account code from the chart');
    }
    config.control_code = trustCode(input.control_code, 'Control account code', taken);
    config.fund_code = trustCode(input.fund_code, 'Fund interest account code', taken);
    config.status = 'OPERATOR_VERIFIED';
    config.configured_at = context.now;
    config.configured_by = context.actor.username;
    state.config = config;
    state.banks = [];
    state.matters = [];
    state.movements = [];
    state.holds = [];
    return {
      state: state,
      result: { message: 'Trust ledger set up for ' + config.firm + '.', recordId: 'config' },
      effects: [{ type: 'legal_trust' }],
      prepared: prepared([
        account(tenant, config.control_code, 'Trust creditors control', 'LIABILITY', 'CLIENT_CONTROL'),
        account(tenant, config.fund_code, 'Trust interest due to the Fidelity Fund', 'LIABILITY', 'LPFF_INTEREST')
      ], [], [], [], null, context.actor.username)
    };
  }

  function addBank(request, tools) {
    var state = request.state;
    var input = request.input || {};
    var context = request.context;
    var config = state.config;
    var name = text(input.name, 'Bank account', 120, true);
    var type = input.type;
    if (type !== '86(2)' && type !== '86(3)' && type !== '86(4)') throw new Error('Choose the kind of trust account');
    var matter = type === '86(4)' ? need(state.matters, input.matter_id, 'the client matter of this investment') : null;
    var taken = chartCodes(context);
    taken[config.business_bank_code] = true;
    taken[config.control_code] = true;
    taken[config.fund_code] = true;
    for (var i = 0; i < state.banks.length; i++) taken[state.banks[i].account_code] = true;
    var code = trustCode(input.account_code, 'Ledger account code', taken);
    var bank = {
      id: tools.nextId(), name: name, account_code: code, type: type, matter_id: matter ? matter.id : null,
      created_at: context.now, by: context.actor.username
    };
    state.banks.push(bank);
    return {
      state: state,
      result: { message: 'Trust bank account ' + name + ' added.', recordId: bank.id },
      effects: [{ type: 'legal_trust' }],
      prepared: prepared([account(context.tenant, code, 'Trust bank: ' + name, 'ASSET', 'BANK:' + bank.id)], [], [], [], null, context.actor.username)
    };
  }

  function addMatter(request, tools) {
    var state = request.state;
    var input = request.input || {};
    var context = request.context;
    var debtor = need(context.debtors, input.debtor_id, 'the client account');
    if (debtor.active === false) throw new Error('Choose an active client account');
    var matter = {
      id: tools.nextId(), name: text(input.name, 'Matter', 200, true), debtor_id: debtor.id, debtor_name: debtor.name,
      created_at: context.now, by: context.actor.username
    };
    state.matters.push(matter);
    return { state: state, result: { message: 'Matter ' + matter.name + ' opened.', recordId: matter.id } };
  }

  function hold(request, tools) {
    var state = request.state;
    var input = request.input || {};
    var context = request.context;
    var matter = need(state.matters, input.matter_id, 'the matter');
    var record = {
      id: tools.nextId(), matter_id: matter.id, amount_cents: cents(input.amount, 'Amount'),
      reason: text(input.reason, 'Reason', 240, true), created_at: context.now, date: sastDate(context.now),
      by: context.actor.username, released_date: null, released_at: null, release_authority: null
    };
    state.holds.push(record);
    balances(state);
    return { state: state, result: { message: rand(record.amount_cents) + ' is on hold for ' + matter.name + '.', recordId: record.id } };
  }

  function release(request) {
    var state = request.state;
    var input = request.input || {};
    var context = request.context;
    var record = need(state.holds, input.hold_id, 'the hold to release');
    if (record.released_at) throw new Error('This hold is already released');
    record.release_authority = text(input.authority, 'Release authority', 240, true);
    record.released_at = context.now;
    record.released_date = sastDate(context.now);
    return { state: state, result: { message: 'Hold of ' + rand(record.amount_cents) + ' released.', recordId: record.id } };
  }

  function move(request, tools) {
    var state = request.state;
    var input = request.input || {};
    var context = request.context;
    var tenant = context.tenant;
    var config = state.config;
    var actor = context.actor.username;
    var kind = KINDS[request.action];
    if (input.confirmed !== true) throw new Error('Confirm that the trust bank statement shows this entry');
    var date = typeof input.date === 'string' ? input.date : '';
    var millis = /^[0-9]{4}-[0-9]{2}-[0-9]{2}$/.test(date) ? Date.parse(date + 'T00:00:00Z') : NaN;
    if (isNaN(millis) || new Date(millis).toISOString().slice(0, 10) !== date) throw new Error('Use YYYY-MM-DD for the statement date');
    if (date > tools.today()) throw new Error('Trust entries cannot be posted in the future');
    var evidence = text(input.evidence, 'Bank statement reference', 240, true);
    for (var e = 0; e < state.movements.length; e++) {
      if (String(state.movements[e].evidence).toLowerCase() === evidence.toLowerCase()) {
        throw new Error('This bank statement reference is already recorded');
      }
    }
    var id = tools.nextId();
    var ref = 'SPCMD:specialist-v1:' + tenant.tenant_id + ':' + tenant.branch_id + ':legal_trust:' + request.operationId;
    var movement = {
      id: id, ref: ref, kind: kind, amount_cents: 0, date: date, by: actor, evidence: evidence,
      bank_id: null, matter_id: null, bank_deltas: {}, fund_deltas: {}, client_deltas: [], journal: [],
      reversed_by: null, created_at: context.now
    };
    var payments = [];
    var debtors = [];
    function line(code, side, amount, client, debtor) {
      var row = { account_code: code, side: side, amount: money(amount), trust_ledger: LEDGER, trust_movement_id: id };
      if (client) row.client_id = client;
      if (debtor) row.debtor_id = debtor;
      movement.journal.push(row);
    }
    function clientDelta(bank, value) {
      movement.client_deltas.push({ bank_id: bank, matter_id: movement.matter_id, cents: value });
    }
    function settle(debtorId, orderId, amount, reversalOf) {
      var debtor = need(context.debtors, debtorId, 'the client account of this fee');
      var payment = {
        tenant_id: tenant.tenant_id, branch_id: tenant.branch_id, type: 'DEBTOR_RECEIPT', method: 'EFT', currency: 'ZAR', fx_rate: 1,
        amount: money(amount), amount_base_zar: money(amount), allocations: [{ order_id: orderId, amount: money(amount) }],
        debtor_id: debtorId, ref: ref, operation_id: ref, cashier_username: actor, bank_verified: false,
        verification: 'OPERATOR_RECORDED', trust_movement_id: id, gl_date: date, created_at: context.now
      };
      if (reversalOf) payment.trust_reversal_of = reversalOf;
      payments.push(payment);
      debtors.push({ id: debtorId, tenant_id: tenant.tenant_id, branch_id: tenant.branch_id, balance: money(fromRand(debtor.balance) - amount) });
    }
    if (kind === 'REVERSAL') {
      var original = need(state.movements, input.movement_id, 'the entry to reverse');
      if (original.kind === 'REVERSAL' || original.reversed_by) throw new Error('This entry is already reversed');
      movement.original_id = original.id;
      movement.amount_cents = original.amount_cents;
      movement.bank_id = original.bank_id;
      movement.matter_id = original.matter_id;
      var key;
      for (key in original.bank_deltas) movement.bank_deltas[key] = -original.bank_deltas[key];
      for (key in original.fund_deltas) movement.fund_deltas[key] = -original.fund_deltas[key];
      for (var c = 0; c < original.client_deltas.length; c++) {
        var delta = original.client_deltas[c];
        movement.client_deltas.push({ bank_id: delta.bank_id, matter_id: delta.matter_id, cents: -delta.cents });
      }
      for (var j = 0; j < original.journal.length; j++) {
        var row = JSON.parse(JSON.stringify(original.journal[j]));
        row.side = row.side === 'DEBIT' ? 'CREDIT' : 'DEBIT';
        row.trust_movement_id = id;
        movement.journal.push(row);
      }
      if (original.kind === 'EARNED_FEE') {
        movement.debtor_id = original.debtor_id;
        movement.order_id = original.order_id;
        settle(original.debtor_id, original.order_id, -original.amount_cents, original.id);
      }
      original.reversed_by = id;
    } else {
      var amount = cents(input.amount, 'Amount');
      var bank = need(state.banks, input.bank_id, 'the trust bank account');
      movement.amount_cents = amount;
      movement.bank_id = input.bank_id;
      if (kind === 'RECEIPT' || kind === 'DISBURSEMENT' || kind === 'EARNED_FEE' || kind === 'INVESTMENT_TRANSFER') {
        need(state.matters, input.matter_id, 'the matter');
        movement.matter_id = input.matter_id;
      }
      if (kind === 'RECEIPT') {
        movement.bank_deltas[bank.id] = amount;
        clientDelta(bank.id, amount);
        line(bank.account_code, 'DEBIT', amount);
        line(config.control_code, 'CREDIT', amount, movement.matter_id);
      } else if (kind === 'DISBURSEMENT' || kind === 'EARNED_FEE') {
        movement.bank_deltas[bank.id] = -amount;
        clientDelta(bank.id, -amount);
        line(config.control_code, 'DEBIT', amount, movement.matter_id);
        line(bank.account_code, 'CREDIT', amount);
        if (kind === 'EARNED_FEE') {
          var debtorId = find(state.matters, movement.matter_id).debtor_id;
          var invoice = null;
          var open = invoices(context);
          for (var o = 0; o < open.length; o++) if (open[o].id === input.order_id) invoice = open[o];
          if (!invoice || invoice.customer_id !== debtorId) throw new Error('Choose a posted invoice of this matter’s client');
          if (amount > invoice.open) throw new Error('The fee is more than the invoice still owes (' + rand(invoice.open) + ')');
          movement.order_id = input.order_id;
          movement.debtor_id = debtorId;
          line(config.business_bank_code, 'DEBIT', amount);
          line('1100', 'CREDIT', amount, null, debtorId);
          settle(debtorId, input.order_id, amount, null);
        }
      } else if (kind === 'INVESTMENT_TRANSFER') {
        var destination = need(state.banks, input.destination, 'the receiving trust bank account');
        if (destination.id === bank.id) throw new Error('Choose two different trust bank accounts');
        movement.destination = input.destination;
        movement.bank_deltas[bank.id] = -amount;
        movement.bank_deltas[destination.id] = amount;
        clientDelta(bank.id, -amount);
        clientDelta(destination.id, amount);
        line(destination.account_code, 'DEBIT', amount);
        line(bank.account_code, 'CREDIT', amount);
      } else if (kind === 'INTEREST') {
        // Rounded half up: 5% of 12.34 is 0.617, so 0.62 goes to the Fund.
        var share = bank.type === '86(4)' ? Math.floor((amount * 5 + 50) / 100) : amount;
        movement.matter_id = share < amount ? bank.matter_id : null;
        movement.bank_deltas[bank.id] = amount;
        movement.fund_deltas[bank.id] = share;
        line(bank.account_code, 'DEBIT', amount);
        if (share > 0) line(config.fund_code, 'CREDIT', share);
        if (share < amount) {
          clientDelta(bank.id, amount - share);
          line(config.control_code, 'CREDIT', amount - share, movement.matter_id);
        }
      } else {
        movement.bank_deltas[bank.id] = -amount;
        movement.fund_deltas[bank.id] = -amount;
        line(config.fund_code, 'DEBIT', amount);
        line(bank.account_code, 'CREDIT', amount);
      }
    }
    state.movements.push(movement);
    balances(state);
    return {
      state: state,
      result: { message: LABELS[kind] + ' of ' + rand(movement.amount_cents) + ' recorded in the trust ledger.', recordId: id },
      effects: [{ type: 'legal_trust' }],
      prepared: prepared([], JSON.parse(JSON.stringify(movement.journal)), payments, debtors, date, actor)
    };
  }

  registerSpecialistModule({
    id: 'legal_trust',
    title: 'Legal trust ledger',
    description: 'Private trust accounting for legal practitioners: trust banks, matters, entries and holds.',
    sectors: ['professional'],
    readPermissions: ['finance.post'],
    capability: 'accounting',
    sensitive: true,
    actions: [
      { id: 'configure', permissions: ['finance.post'] },
      { id: 'bank', permissions: ['finance.post'] },
      { id: 'matter', permissions: ['finance.post'] },
      { id: 'receipt', permissions: ['finance.post'] },
      { id: 'disburse', permissions: ['finance.post'] },
      { id: 'fee', permissions: ['finance.post'] },
      { id: 'invest', permissions: ['finance.post'] },
      { id: 'interest', permissions: ['finance.post'] },
      { id: 'remit_interest', permissions: ['finance.post'] },
      { id: 'reverse', permissions: ['finance.post'] },
      { id: 'hold', permissions: ['finance.post'] },
      { id: 'release_hold', permissions: ['finance.post'] }
    ],
    listed: function (request) {
      var context = request.context || {};
      return (context.tenant || {}).industry === 'professional' && (context.actor || {}).role === 'owner';
    },
    describe: describe,
    execute: function (request, tools) {
      var action = request.action;
      if (action === 'configure') return configure(request);
      if (!request.state.config) throw new Error('Set up the trust ledger first');
      if (action === 'bank') return addBank(request, tools);
      if (action === 'matter') return addMatter(request, tools);
      if (action === 'hold') return hold(request, tools);
      if (action === 'release_hold') return release(request);
      return move(request, tools);
    }
  });
})();
