// specialist-production.js: module production. Stock written off as waste, or converted from one item into another,
// each as a stock effect (WASTE or CONVERT) that the store applies to ordinary base-unit stock at carrying value.
(function () {
  var text = specialistText;

  // Quantities in thousandths: "2.5" gives 2500.
  function thousandths(value) {
    var match = /^(0|[1-9][0-9]{0,8})(?:\.([0-9]{1,3}))?$/.exec(String(value));
    return match ? Number(match[1]) * 1000 + Number(((match[2] || '') + '000').slice(0, 3)) : NaN;
  }

  // Whole n / d rounded half up, exact while n stays below 2^53; beyond that it rounds down, so a conversion never
  // claims more value than the store allocates.
  function divide(n, d) {
    if (n > 9007199254740991) return Math.max(Math.floor(n / d) - 1, 0);
    var q = Math.floor(n / d);
    var r = n - q * d;
    if (r < 0) { q -= 1; r += d; }
    if (r >= d) { q += 1; r -= d; }
    return 2 * r >= d ? q + 1 : q;
  }

  // Items the stock effects can move: active, ordinary base-unit stock.
  function items(context) {
    var out = [];
    var list = context.inventory || [];
    for (var i = 0; i < list.length; i++) {
      var item = list[i];
      if (item.active === true && !item.packaging_enabled && !item.batch_tracked && !(item.packaging_units && item.packaging_units.length)) {
        out.push(item);
      }
    }
    return out;
  }

  function quantity(value, item, label, consume) {
    var size = typeof value === 'string' ? thousandths(value) : NaN;
    if (!(size > 0)) throw new Error(label + ' must be more than zero with at most three decimals');
    if (item.unit === 'each' && size % 1000) throw new Error(item.name + ' is counted in whole units');
    if (consume && size > thousandths(item.stock_quantity)) throw new Error('Insufficient stock for ' + item.name);
    return size;
  }

  function pick(context, id, label) {
    var list = items(context);
    for (var i = 0; i < list.length; i++) if (list[i].id === id) return list[i];
    throw new Error('Choose ' + label);
  }

  registerSpecialistModule({
    id: 'production',
    title: 'Production and waste',
    description: 'Write off spoiled stock, or convert stock into the items made from it.',
    sectors: ['manufacturing', 'butchery', 'agriculture'],
    readPermissions: ['stock.adjust'],
    capability: 'advanced_inventory',
    actions: [
      { id: 'waste', permissions: ['stock.adjust'] },
      { id: 'convert', permissions: ['stock.adjust'] }
    ],
    describe: function (request) {
      var list = items(request.context);
      var options = [];
      var i;
      for (i = 0; i < list.length; i++) {
        options.push({ value: list[i].id, label: list[i].name + ' · ' + list[i].stock_quantity + ' ' + list[i].unit + ' in stock' });
      }
      var rows = [];
      var records = request.state.records || [];
      for (i = 0; i < records.length; i++) {
        rows.push({
          id: records[i].id, date: records[i].date, kind: records[i].kind === 'WASTE' ? 'Waste' : 'Conversion',
          used: records[i].used, made: records[i].made, reason: records[i].reason, by: records[i].by
        });
      }
      var reason = { key: 'reason', label: 'Reason', required: true, maxLength: 240 };
      return {
        actions: [
          {
            id: 'waste', label: 'Write off waste', fields: [
              { key: 'item_id', label: 'Item', type: 'select', required: true, options: options },
              { key: 'quantity', label: 'Quantity wasted', type: 'number', required: true, min: '0', step: '0.001' },
              reason
            ]
          },
          {
            id: 'convert', label: 'Convert stock', fields: [
              { key: 'from_item', label: 'Item used', type: 'select', required: true, options: options },
              { key: 'from_quantity', label: 'Quantity used', type: 'number', required: true, min: '0', step: '0.001' },
              { key: 'to_item', label: 'Item made', type: 'select', required: true, options: options },
              { key: 'to_quantity', label: 'Quantity made', type: 'number', required: true, min: '0', step: '0.001' },
              reason
            ]
          }
        ],
        tables: [specialistTable('Production and waste records', [
          { key: 'date', label: 'Date' }, { key: 'kind', label: 'Record' }, { key: 'used', label: 'Used' },
          { key: 'made', label: 'Made' }, { key: 'reason', label: 'Reason' }, { key: 'by', label: 'Recorded by' }
        ], rows)],
        notes: [
          'Waste is written off at the item’s carrying value to stock waste and production loss (5100).',
          'A conversion moves the carrying value of the item used into the item made; packaged and batch-tracked items are not supported here.'
        ]
      };
    },
    execute: function (request, tools) {
      var state = request.state;
      var input = request.input || {};
      var reason = text(input.reason, 'Reason', 240, true);
      var record = { id: tools.nextId(), date: tools.today(), reason: reason, by: request.context.actor.username, operation_id: request.operationId };
      var effect = { type: 'stock', reason: reason };
      if (request.action === 'waste') {
        var item = pick(request.context, input.item_id, 'the item wasted');
        quantity(input.quantity, item, 'Quantity wasted', true);
        effect.kind = record.kind = 'WASTE';
        effect.moves = [{ item_id: item.id, delta: '-' + input.quantity }];
        record.used = input.quantity + ' ' + item.unit + ' ' + item.name;
      } else {
        var from = pick(request.context, input.from_item, 'the item used');
        var to = pick(request.context, input.to_item, 'the item made');
        if (from.id === to.id) throw new Error('Choose a different item to make');
        var used = quantity(input.from_quantity, from, 'Quantity used', true);
        var made = quantity(input.to_quantity, to, 'Quantity made', false);
        // The value the store takes off the item used, as it computes it from the carrying value.
        var stock = thousandths(from.stock_quantity);
        var value = from.hasOwnProperty('stock_value_cents') ? from.stock_value_cents : divide(from.cost_cents * stock, 1000);
        var consumed = divide(value * used, stock);
        if (!(consumed > 0)) throw new Error(from.name + ' has no stock value to convert');
        // Unit cost of the item made in rand, rounded down to nine decimals: consumed / 100 / (made / 1000).
        var whole = Math.floor(consumed * 10 / made);
        var rest = consumed * 10 - whole * made;
        var digits = '';
        for (var d = 0; d < 9; d++) {
          rest *= 10;
          var digit = Math.floor(rest / made);
          digits += digit;
          rest -= digit * made;
        }
        effect.kind = record.kind = 'CONVERT';
        effect.moves = [
          { item_id: from.id, delta: '-' + input.from_quantity },
          { item_id: to.id, delta: input.to_quantity, unit_cost: whole + '.' + digits }
        ];
        record.used = input.from_quantity + ' ' + from.unit + ' ' + from.name;
        record.made = input.to_quantity + ' ' + to.unit + ' ' + to.name;
      }
      (state.records || (state.records = [])).push(record);
      return {
        state: state,
        result: { message: (record.kind === 'WASTE' ? 'Waste written off: ' + record.used : 'Converted ' + record.used + ' into ' + record.made) + '.', recordId: record.id },
        effects: [effect]
      };
    }
  });
})();
