// Device host stand-in (not a device): an Appium driver that extends @appium/fake-driver with only
// the commands the executor sends that the fake lacks, acting on the fake app model.
'use strict';

const path = require('node:path');
const {FakeDriver} = require('@appium/fake-driver');
const {errors} = require('appium/driver');

// Served when a session names no app, as an application session on a Windows top-level window does.
const SCREEN = path.join(__dirname, '..', 'screen.xml');

class StubDriver extends FakeDriver {
  static executeMethodMap = {
    ...FakeDriver.executeMethodMap,
    'mobile: pressKey': {command: 'pressKey', params: {required: ['keycode']}},
    'mobile: pressButton': {command: 'pressButton', params: {required: ['name']}},
    'mobile: hideKeyboard': {command: 'hideKeyboard'},
    'mobile: activateApp': {command: 'activateApp', params: {optional: ['appId', 'bundleId']}},
    'mobile: startActivity': {command: 'startActivity', params: {required: ['intent']}},
    'mobile: installApp': {command: 'installApp', params: {optional: ['app', 'appPath']}},
    'mobile: pushFile': {command: 'pushFile', params: {required: ['remotePath', 'payload']}},
  };

  async createSession(w3c1, w3c2, w3c3, driverData) {
    for (const caps of [w3c1, w3c2, w3c3]) {
      if (caps?.alwaysMatch && !caps.alwaysMatch['appium:app']) {
        caps.alwaysMatch['appium:app'] = SCREEN;
      }
    }
    return await super.createSession(w3c1, w3c2, w3c3, driverData);
  }

  // The fake reads only values set during the session; the screen's own text counts too. Fields,
  // because the fake's commands are instance fields, which would hide prototype methods.
  getText = async function (elementId) {
    const el = this.getElement(elementId);
    return el.getAttr('value') || el.nodeAttrs.text || el.nodeAttrs.value || '';
  };

  getAttribute = async function (name, elementId) {
    const el = this.getElement(elementId);
    return el.getAttr(name) || el.nodeAttrs[name] || null;
  };

  // The fake looks web views up in the active document, so from inside one it finds none.
  getRawContexts = function () {
    const contexts = {NATIVE_APP: null, PROXY: null};
    const nodes = this.appModel.xpathQuery('//MockWebView/*[1]', this.appModel.dom);
    nodes.forEach((node, i) => {
      contexts[`WEBVIEW_${i + 1}`] = {node};
    });
    return contexts;
  };

  async getElementScreenshot(elementId) {
    this.getElement(elementId);
    return this.appModel.getScreenshot();
  }

  async setWindow(handle) {
    if (!(await this.getWindowHandles()).includes(handle)) {
      throw new errors.NoSuchWindowError();
    }
  }

  async back() {
    this.log.info('back');
  }

  async pressKey(keycode) {
    this.log.info(`key ${keycode} pressed`);
  }

  async pressButton(name) {
    this.log.info(`button ${name} pressed`);
  }

  async hideKeyboard() {
    this.log.info('keyboard hidden');
  }

  async installApp(app, appPath) {
    this.log.info(`app ${app ?? appPath} installed`);
  }

  async activateApp(appId, bundleId) {
    this.log.info(`app ${appId ?? bundleId} activated`);
  }

  async startActivity(intent) {
    this.log.info(`activity ${intent} started`);
  }

  async pushFile(remotePath, payload) {
    this.log.info(`${Buffer.from(payload, 'base64').length} bytes pushed to ${remotePath}`);
  }
}

module.exports = {StubDriver};
