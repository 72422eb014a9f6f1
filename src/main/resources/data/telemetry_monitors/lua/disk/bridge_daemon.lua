-- CC<->OC bridge daemon: runs RUN/REGISTER/CALL jobs sent from OpenComputers through the cc_oc_bridge peripheral.
local bridge = peripheral.find("cc_oc_bridge")
if not bridge then error("no cc_oc_bridge peripheral attached", 0) end

local functions = {}

local function toResult(value)
  if value == nil then return "" end
  if type(value) == "table" then return textutils.serialiseJSON(value) end
  return tostring(value)
end

local function run(job)
  if job.type == "RUN" then
    local fn, err = load(job.code or "", "bridge", "t", _ENV)
    if not fn then return false, err end
    return pcall(fn)
  elseif job.type == "REGISTER" then
    local chunk, err = load(job.code or "", job.name, "t", _ENV)
    if not chunk then return false, err end
    local ok, fn = pcall(chunk)
    if not ok then return false, fn end
    if type(fn) ~= "function" then return false, "code must return a function" end
    functions[job.name] = fn
    return true, job.name
  elseif job.type == "CALL" then
    local fn = functions[job.name]
    if not fn then return false, "unknown function " .. tostring(job.name) end
    local args = textutils.unserialiseJSON(job.args or "[]")
    if type(args) ~= "table" then return false, "args must be a JSON array" end
    return pcall(fn, table.unpack(args))
  end
  return false, "unknown job type " .. tostring(job.type)
end

local function drain()
  while true do
    local text = bridge.pollJob()
    if text == nil or text == "" then return end
    local job = textutils.unserialiseJSON(text)
    if type(job) == "table" and job.id then
      local ok, result = run(job)
      local encoded, text = pcall(toResult, result)
      if not encoded then ok, result = false, text end
      bridge.completeJob(job.id, ok, tostring(text))
      print(("%s %s %s: %s"):format(job.id, job.type, job.name or "", ok and "ok" or ("error " .. tostring(result))))
    end
  end
end

print("CC<->OC bridge daemon running on " .. peripheral.getName(bridge))
while true do
  drain()
  local timer = os.startTimer(1)
  repeat
    local event, param = os.pullEvent()
  until event == "bridge_job" or (event == "timer" and param == timer)
  os.cancelTimer(timer)
end
