// specialist-hotel-folios.js: module hotel_folios. Guest folios charged night by night at an agreed rate, the night
// audit (NativeHotelNightAudit runs it with {through: today, automatic_only: true}) and the guest invoice batches
// that the till posts as "specialist:hotel_folios:<batch id>" to the guest's account.
(function () {
  var DAY = 86400000;

  var text = specialistText, rand = specialistRand;

  function date(value, label) {
    var millis = /^[0-9]{4}-[0-9]{2}-[0-9]{2}$/.test(value) ? Date.parse(value + 'T00:00:00Z') : NaN;
    if (isNaN(millis) || new Date(millis).toISOString().slice(0, 10) !== value) throw new Error('Use YYYY-MM-DD for ' + label);
    return value;
  }

  function days(from, to) {
    return Math.round((Date.parse(to + 'T00:00:00Z') - Date.parse(from + 'T00:00:00Z')) / DAY);
  }

  function plusDays(from, count) {
    return new Date(Date.parse(from + 'T00:00:00Z') + count * DAY).toISOString().slice(0, 10);
  }

  function find(list, id) {
    for (var i = 0; i < (list || []).length; i++) if (list[i].id === id) return list[i];
    return null;
  }

  function guests(context) {
    var out = [];
    var debtors = context.debtors || [];
    for (var i = 0; i < debtors.length; i++) if (debtors[i].active !== false) out.push(debtors[i]);
    return out;
  }

  function services(context) {
    var out = [];
    var list = context.services || [];
    for (var i = 0; i < list.length; i++) if (list[i].active !== false) out.push(list[i]);
    return out;
  }

  function posted(context, reference) {
    var orders = context.orders || [];
    for (var i = 0; i < orders.length; i++) if (orders[i].specialist_reference === reference) return true;
    return false;
  }

  // Charges every night from check-in up to the night before `through`, so a night is charged once it has ended.
  function charge(folio, through) {
    var due = days(folio.check_in, through) - folio.nights;
    if (due <= 0) return 0;
    folio.nights += due;
    return due;
  }

  function describe(request, tools) {
    var state = request.state;
    var context = request.context;
    var today = tools.today();
    var folios = state.folios || [];
    var batches = state.batches || [];
    var guestOptions = [];
    var serviceOptions = [];
    var folioOptions = [];
    var night = null;
    var list = guests(context);
    var i;
    for (i = 0; i < list.length; i++) guestOptions.push({ value: list[i].id, label: list[i].name });
    list = services(context);
    for (i = 0; i < list.length; i++) {
      serviceOptions.push({ value: list[i].id, label: list[i].name + ' (' + list[i].code + ') · ' + rand(list[i].price_cents) });
      if (list[i].code === 'NIGHT' && !night) night = list[i].id;
    }
    var folioRows = [];
    for (i = 0; i < folios.length; i++) {
      var folio = folios[i];
      if (folio.status === 'OPEN') {
        folioOptions.push({ value: folio.id, label: 'Room ' + folio.room + ' · ' + folio.guest_name + ' · since ' + folio.check_in });
      }
      folioRows.push({
        id: folio.id, room: folio.room, guest: folio.guest_name, check_in: folio.check_in,
        charged_to: plusDays(folio.check_in, folio.nights), nights: folio.nights, unbilled: folio.nights - folio.billed,
        rate: rand(folio.rate_cents), automatic: folio.automatic, status: folio.status
      });
    }
    var batchRows = [];
    for (i = 0; i < batches.length; i++) {
      var batch = batches[i];
      batchRows.push({
        id: batch.id, room: batch.room, guest: batch.guest_name, from: batch.from, to: batch.to, nights: batch.nights,
        total: rand(batch.total_cents), status: posted(context, batch.reference) ? 'POSTED' : 'PREPARED'
      });
    }
    return {
      actions: [
        {
          id: 'open', label: 'Check in a guest', fields: [
            { key: 'guest_id', label: 'Guest account', type: 'select', required: true, options: guestOptions },
            { key: 'room', label: 'Room', required: true, maxLength: 40 },
            { key: 'service_id', label: 'Night charge service', type: 'select', required: true, options: serviceOptions, defaultValue: night },
            { key: 'rate', label: 'Agreed nightly rate (R)', type: 'number', min: '0', step: '0.01', help: 'Leave blank to use the service price.' },
            { key: 'check_in', label: 'Check-in date', type: 'date', required: true, defaultValue: today },
            { key: 'automatic', label: 'Include in the automatic night audit', type: 'checkbox', defaultValue: true }
          ]
        },
        {
          id: 'audit', label: 'Run night audit', fields: [
            { key: 'through', label: 'Audit date', type: 'date', required: true, defaultValue: today, help: 'Charges every room night that ended by the morning of this date.' },
            { key: 'automatic_only', label: 'Only folios in the automatic night audit', type: 'checkbox', defaultValue: false }
          ]
        },
        {
          id: 'invoice', label: 'Prepare guest invoice', fields: [
            { key: 'folio_id', label: 'Folio', type: 'select', required: true, options: folioOptions },
            { key: 'check_out', label: 'The guest has checked out; close this folio', type: 'checkbox', defaultValue: false }
          ]
        }
      ],
      tables: [
        specialistTable('Folios', [
          { key: 'room', label: 'Room' }, { key: 'guest', label: 'Guest' }, { key: 'check_in', label: 'Checked in' },
          { key: 'charged_to', label: 'Charged up to' }, { key: 'nights', label: 'Nights charged' },
          { key: 'unbilled', label: 'Unbilled nights' }, { key: 'rate', label: 'Nightly rate' },
          { key: 'automatic', label: 'Automatic audit' }, { key: 'status', label: 'Status' }
        ], folioRows),
        specialistTable('Invoice batches', [
          { key: 'id', label: 'Batch' }, { key: 'room', label: 'Room' }, { key: 'guest', label: 'Guest' },
          { key: 'from', label: 'First night' }, { key: 'to', label: 'Up to' }, { key: 'nights', label: 'Nights' },
          { key: 'total', label: 'Total' }, { key: 'status', label: 'Status' }
        ], batchRows)
      ],
      notes: [
        'The night audit runs by itself while the app is open and charges each room night that has ended to the folios marked for it.',
        'A guest invoice bills the unbilled nights at the agreed folio rate. Post a prepared batch from Invoice batches to the guest account.',
        'Night charges use a service from the service catalogue; the folio keeps the rate agreed at check-in.'
      ]
    };
  }

  function execute(request, tools) {
    var state = request.state;
    var context = request.context;
    var input = request.input || {};
    var today = tools.today();
    var folios = state.folios || (state.folios = []);
    var batches = state.batches || (state.batches = []);
    var actor = context.actor.username;
    var folio;
    var i;
    if (request.action === 'open') {
      var guest = null;
      var list = guests(context);
      for (i = 0; i < list.length; i++) if (list[i].id === input.guest_id) guest = list[i];
      if (!guest) throw new Error('Choose an active guest account');
      var service = find(services(context), input.service_id);
      if (!service) throw new Error('Choose an active night charge service');
      var rate = service.price_cents;
      var rateText = typeof input.rate === 'string' ? input.rate.trim() : '';
      if (rateText) {
        var match = /^(0|[1-9][0-9]{0,9})(?:\.([0-9]{1,2}))?$/.exec(rateText);
        if (!match) throw new Error('Enter the nightly rate in rand with at most two decimals');
        rate = Number(match[1]) * 100 + Number(((match[2] || '') + '00').slice(0, 2));
      }
      if (!(rate > 0)) throw new Error('The nightly rate must be more than zero');
      var checkIn = date(input.check_in, 'Check-in date');
      if (checkIn > today) throw new Error('The check-in date cannot be in the future');
      folio = {
        id: tools.nextId(), guest_id: guest.id, guest_name: guest.name, room: text(input.room, 'Room', 40, true),
        service_id: service.id, service_name: service.name, rate_cents: rate, check_in: checkIn, nights: 0, billed: 0,
        status: 'OPEN', automatic: input.automatic === true, opened_by: actor, opened_at: context.now
      };
      folios.push(folio);
      return { state: state, result: { message: 'Room ' + folio.room + ' is checked in for ' + folio.guest_name + '.', recordId: folio.id } };
    }
    if (request.action === 'audit') {
      var through = date(input.through, 'Audit date');
      if (through > today) throw new Error('The night audit cannot run for a future date');
      var count = 0;
      var touched = 0;
      for (i = 0; i < folios.length; i++) {
        if (folios[i].status !== 'OPEN' || (input.automatic_only === true && folios[i].automatic !== true)) continue;
        var due = charge(folios[i], through);
        if (due > 0) touched += 1;
        count += due;
      }
      return {
        state: state,
        result: {
          count: count,
          message: count ? 'Night audit charged ' + count + ' room night' + (count === 1 ? '' : 's') + ' on ' + touched + ' folio' + (touched === 1 ? '' : 's') + '.'
            : 'No room nights were due.'
        }
      };
    }
    // invoice
    folio = find(folios, input.folio_id);
    if (!folio || folio.status !== 'OPEN') throw new Error('Choose an open folio');
    charge(folio, today);
    var nights = folio.nights - folio.billed;
    var closing = input.check_out === true;
    if (closing) {
      folio.status = 'CHECKED_OUT';
      folio.checked_out = today;
    }
    if (nights === 0) {
      if (!closing) throw new Error('This folio has no unbilled room nights yet');
      return { state: state, result: { message: 'Room ' + folio.room + ' is checked out with nothing left to bill.', recordId: folio.id } };
    }
    var id = tools.nextId();
    var reference = 'specialist:hotel_folios:' + id;
    var batch = {
      id: id, reference: reference, folio_id: folio.id, guest_id: folio.guest_id, guest_name: folio.guest_name, room: folio.room,
      from: plusDays(folio.check_in, folio.billed), to: plusDays(folio.check_in, folio.nights), nights: nights,
      service_id: folio.service_id, service_name: folio.service_name, rate_cents: folio.rate_cents,
      total_cents: nights * folio.rate_cents, prepared_by: actor, prepared_at: context.now
    };
    folio.billed = folio.nights;
    batches.push(batch);
    return {
      state: state,
      result: {
        message: 'Invoice batch prepared for ' + folio.guest_name + ': ' + nights + ' night' + (nights === 1 ? '' : 's') + ', ' + rand(batch.total_cents) + '.',
        recordId: id,
        handoff: {
          reference: reference,
          customer_id: folio.guest_id,
          price_policy: 'AGREED_FOLIO_RATE',
          lines: [{ kind: 'SERVICE', item_id: folio.service_id, name: folio.service_name, qty: String(nights), unit_price_cents: folio.rate_cents }],
          total_cents: batch.total_cents
        }
      }
    };
  }

  registerSpecialistModule({
    id: 'hotel_folios',
    title: 'Hotel folios',
    description: 'Guest folios, the night audit and guest account invoices.',
    sectors: ['hospitality'],
    readPermissions: ['pos.sell'],
    capability: 'customer_accounts',
    actions: [
      { id: 'open', permissions: ['pos.sell'] },
      { id: 'audit', permissions: ['pos.sell'] },
      { id: 'invoice', permissions: ['pos.sell'] }
    ],
    describe: describe,
    execute: execute,
    validateHandoff: function (request) {
      var reference = request.handoff && request.handoff.reference;
      var batches = request.state.batches || [];
      for (var i = 0; i < batches.length; i++) {
        if (batches[i].reference === reference) return !posted(request.context, reference);
      }
      return false;
    }
  });
})();
