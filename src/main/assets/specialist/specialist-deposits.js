// specialist-deposits.js: module security_deposits. Refundable security deposits received and refunded in cash or
// by EFT, each as one security_deposit effect that the store posts against the 2400 deposit liability.
(function () {
  var text = specialistText, rand = specialistRand;

  // Money held per deposit reference, in first-received order.
  function held(state) {
    var totals = {};
    var order = [];
    var list = state.deposits || [];
    for (var i = 0; i < list.length; i++) {
      var entry = list[i];
      if (!totals.hasOwnProperty(entry.reference)) {
        totals[entry.reference] = { reference: entry.reference, received: 0, refunded: 0 };
        order.push(entry.reference);
      }
      totals[entry.reference][entry.direction === 'RECEIVE' ? 'received' : 'refunded'] += entry.amount_cents;
    }
    var out = [];
    for (var j = 0; j < order.length; j++) {
      var total = totals[order[j]];
      total.held = total.received - total.refunded;
      out.push(total);
    }
    return out;
  }

  var METHODS = [{ value: 'CASH', label: 'Cash' }, { value: 'EFT', label: 'EFT' }];

  registerSpecialistModule({
    id: 'security_deposits',
    title: 'Security deposits',
    description: 'Refundable deposits held for leases and rentals, kept as a liability until refunded.',
    sectors: ['rentals', 'property'],
    readPermissions: ['finance.post'],
    capability: 'accounting',
    actions: [
      { id: 'receive', permissions: ['finance.post'] },
      { id: 'refund', permissions: ['finance.post'] }
    ],
    describe: function (request) {
      var totals = held(request.state);
      var options = [];
      var heldRows = [];
      var movementRows = [];
      var i;
      for (i = 0; i < totals.length; i++) {
        if (totals[i].held > 0) options.push({ value: totals[i].reference, label: totals[i].reference + ' · ' + rand(totals[i].held) + ' held' });
        heldRows.push({ reference: totals[i].reference, received: rand(totals[i].received), refunded: rand(totals[i].refunded), held: rand(totals[i].held) });
      }
      var list = request.state.deposits || [];
      for (i = 0; i < list.length; i++) {
        movementRows.push({
          id: list[i].id, date: list[i].date, reference: list[i].reference, direction: list[i].direction === 'RECEIVE' ? 'Received' : 'Refunded',
          method: list[i].method, amount: rand(list[i].amount_cents), evidence: list[i].evidence, by: list[i].by
        });
      }
      var amount = { key: 'amount', label: 'Amount (R)', type: 'number', required: true, min: '0.01', max: '100000000', step: '0.01' };
      var method = { key: 'method', label: 'Paid by', type: 'select', required: true, options: METHODS };
      var evidence = { key: 'evidence', label: 'Receipt or bank statement reference', required: true, maxLength: 240 };
      return {
        actions: [
          {
            id: 'receive', label: 'Receive a deposit', fields: [
              { key: 'reference', label: 'Deposit reference', required: true, maxLength: 180, help: 'The lease, unit or rental and who paid, for example “Unit 4 lease, J Smith”.' },
              method, amount, evidence
            ]
          },
          {
            id: 'refund', label: 'Refund a deposit', fields: [
              { key: 'reference', label: 'Deposit', type: 'select', required: true, options: options },
              method, amount, evidence
            ]
          }
        ],
        tables: [
          specialistTable('Deposits held', [
            { key: 'reference', label: 'Deposit' }, { key: 'received', label: 'Received' },
            { key: 'refunded', label: 'Refunded' }, { key: 'held', label: 'Held' }
          ], heldRows),
          specialistTable('Deposit movements', [
            { key: 'date', label: 'Date' }, { key: 'reference', label: 'Deposit' }, { key: 'direction', label: 'Movement' },
            { key: 'method', label: 'Paid by' }, { key: 'amount', label: 'Amount' }, { key: 'evidence', label: 'Evidence' },
            { key: 'by', label: 'Recorded by' }
          ], movementRows)
        ],
        notes: [
          'Deposits are posted to the refundable deposits liability (2400) against cash (1000) or the bank (1010).',
          'A refund cannot exceed what is held for its deposit or in the deposit liability.'
        ]
      };
    },
    execute: function (request, tools) {
      var state = request.state;
      var input = request.input || {};
      var direction = request.action === 'receive' ? 'RECEIVE' : 'REFUND';
      var reference = text(input.reference, 'Deposit reference', 180, true);
      if (input.method !== 'CASH' && input.method !== 'EFT') throw new Error('Choose cash or EFT');
      var match = /^(0|[1-9][0-9]{0,8})(?:\.([0-9]{1,2}))?$/.exec(typeof input.amount === 'string' ? input.amount : '');
      var amount = match ? Number(match[1]) * 100 + Number(((match[2] || '') + '00').slice(0, 2)) : 0;
      if (!(amount > 0) || amount > 10000000000) throw new Error('Enter an amount from R0.01 to R100000000.00');
      var evidence = text(input.evidence, 'Deposit evidence', 240, true);
      if (direction === 'REFUND') {
        var totals = held(state);
        var available = 0;
        for (var i = 0; i < totals.length; i++) if (totals[i].reference === reference) available = totals[i].held;
        if (amount > available) throw new Error('The refund is more than the ' + rand(available) + ' held for this deposit');
      }
      var entry = {
        id: tools.nextId(), reference: reference, direction: direction, method: input.method, amount_cents: amount,
        evidence: evidence, date: tools.today(), by: request.context.actor.username, operation_id: request.operationId
      };
      (state.deposits || (state.deposits = [])).push(entry);
      return {
        state: state,
        result: { message: (direction === 'RECEIVE' ? 'Deposit received: ' : 'Deposit refunded: ') + rand(amount) + ' for ' + reference + '.', recordId: entry.id },
        effects: [{
          type: 'security_deposit', direction: direction, method: input.method,
          amount: String(Math.floor(amount / 100)) + '.' + (amount % 100 < 10 ? '0' : '') + amount % 100,
          reference: reference, evidence: evidence
        }]
      };
    }
  });
})();
